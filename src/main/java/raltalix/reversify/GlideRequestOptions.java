package raltalix.reversify;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.g;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.m;
import com.bumptech.glide.load.o.j;
import com.bumptech.glide.load.q.d.l;
import com.bumptech.glide.p.a;
import com.bumptech.glide.p.f_2;

/**
 * Request options whose chained calls keep this type.
 */
public final class GlideRequestOptions extends f_2 implements Cloneable {
    /**
     * Each override calls super and casts the result, so chained calls keep this type. The casts
     * hold only if the base methods return this object or a clone of it.
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions T(@Nullable final Drawable somethingDrawable) {
        return (GlideRequestOptions) super.T(somethingDrawable);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions U(@NonNull final g somethingPriority) {
        return (GlideRequestOptions) super.U(somethingPriority);
    }

    @CheckResult
    @NonNull
    @Override
    public <Y> GlideRequestOptions Z(@NonNull final h<Y> option, @NonNull final Y key) {
        return (GlideRequestOptions) super.Z(option, key);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions a0(@NonNull final com.bumptech.glide.load.g key) {
        return (GlideRequestOptions) super.a0(key);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestOptions b0(final float sizeMultiplier) {
        return (GlideRequestOptions) super.b0(sizeMultiplier);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequestOptions c0(final boolean isCacheable) {
        return (GlideRequestOptions) super.c0(isCacheable);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions d0(@NonNull final m<Bitmap> transformation) {
        return (GlideRequestOptions) super.d0(transformation);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions h0(boolean flag) {
        return (GlideRequestOptions) super.h0(flag);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions a(@NonNull final a<?> anotherPlus) {
        return (GlideRequestOptions) super.a(anotherPlus);
    }

    @NonNull
    @Override
    public GlideRequestOptions b() {
        return (GlideRequestOptions) super.b();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions c() {
        return (GlideRequestOptions) super.c();
    }

    @CheckResult
    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions e(@NonNull final Class<?> decodeType) {
        return (GlideRequestOptions) super.e(decodeType);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions f(@NonNull final j diskCacheStrategy) {
        return (GlideRequestOptions) super.f(diskCacheStrategy);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions g() {
        return (GlideRequestOptions) super.g();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions h(@NonNull final l downsampleStrategy) {
        return (GlideRequestOptions) super.h(downsampleStrategy);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions i(@DrawableRes int placeholderIndex) {
        return (GlideRequestOptions) super.i(placeholderIndex);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions j() {
        return (GlideRequestOptions) super.j();
    }

    @NonNull
    @Override
    public GlideRequestOptions M() {
        super.M();
        return (GlideRequestOptions) this;
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions N() {
        return (GlideRequestOptions) super.N();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions O() {
        return (GlideRequestOptions) super.O();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions P() {
        return (GlideRequestOptions) super.P();
    }

    @CheckResult
    @Override
    @NonNull
    public GlideRequestOptions S(final int width, final int height) {
        return (GlideRequestOptions) super.S(width, height);
    }
}
