package raltalix.reversify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.c_2;
import com.bumptech.glide.g;
import com.bumptech.glide.i;
import com.bumptech.glide.j;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.m;
import com.bumptech.glide.load.q.d.l;
import com.bumptech.glide.p.a;
import com.bumptech.glide.p.e_2;

import java.io.File;

/**
 * Re-declares each chaining method so it returns GlideRequest instead of the base type, and
 * callers can keep chaining without casts. Each override only narrows the return type and leaves
 * the behaviour to the superclass.
 */
public class GlideRequest<TranscodeType> extends i<TranscodeType> implements Cloneable {
    GlideRequest(@NonNull c_2 glide, @NonNull j requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> i0(@Nullable e_2<TranscodeType> listener) {
        // This override and the load overrides v0, w0, x0 and y0 return this rather than casting
        // what super returns, so they stay valid whatever the superclass hands back.
        super.i0(listener);
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> a(@NonNull a<?> options) {
        // The cast assumes the superclass returns this request or another GlideRequest. Any other
        // subtype would throw ClassCastException here. The same rule holds for every casting
        // override below.
        return (GlideRequest<TranscodeType>) super.a(options);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> c() {
        return (GlideRequest<TranscodeType>) super.c();
    }

    @Override
    @CheckResult
    public GlideRequest<TranscodeType> clone() {
        // The superclass copy runs on a GlideRequest, so the cast to GlideRequest holds as long as
        // that copy keeps the runtime class.
        return (GlideRequest<TranscodeType>) super.clone();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> e(@NonNull Class<?> clazz) {
        return (GlideRequest<TranscodeType>) super.e(clazz);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> f(@NonNull com.bumptech.glide.load.o.j strategy) {
        return (GlideRequest<TranscodeType>) super.f(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> g() {
        return (GlideRequest<TranscodeType>) super.g();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> h(@NonNull l downsampleStrategy) {
        return (GlideRequest<TranscodeType>) super.h(downsampleStrategy);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> i(@DrawableRes int resourceId) {
        return (GlideRequest<TranscodeType>) super.i(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> j() {
        return (GlideRequest<TranscodeType>) super.j();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> v0(@Nullable Uri uri) {
        super.v0(uri);
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> w0(@Nullable File file) {
        super.w0(file);
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> x0(@Nullable Object obj) {
        super.x0(obj);
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> y0(@Nullable String str) {
        super.y0(str);
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> N() {
        return (GlideRequest<TranscodeType>) super.N();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> O() {
        return (GlideRequest<TranscodeType>) super.O();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> P() {
        return (GlideRequest<TranscodeType>) super.P();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> S(int width, int height) {
        return (GlideRequest<TranscodeType>) super.S(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> T(@Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.T(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> U(@NonNull g priority) {
        return (GlideRequest<TranscodeType>) super.U(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public <Y> GlideRequest<TranscodeType> Z(@NonNull h<Y> option, @NonNull Y value) {
        // Y ties the option's type to the value's type, so a mismatched pair fails at compile time
        // instead of at load time.
        return (GlideRequest<TranscodeType>) super.Z(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> a0(@NonNull com.bumptech.glide.load.g key) {
        return (GlideRequest<TranscodeType>) super.a0(key);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> b0(float sizeMultiplier) {
        return (GlideRequest<TranscodeType>) super.b0(sizeMultiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> c0(boolean skipMemoryCache) {
        return (GlideRequest<TranscodeType>) super.c0(skipMemoryCache);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> d0(@NonNull m<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.d0(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> h0(boolean isTransitionEnabled) {
        return (GlideRequest<TranscodeType>) super.h0(isTransitionEnabled);
    }
}
