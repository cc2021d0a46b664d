package raltalix.reversify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.c_2;
import com.bumptech.glide.j;
import com.bumptech.glide.m.h;
import com.bumptech.glide.m.m;
import com.bumptech.glide.p.f_2;

import java.io.File;

/**
 * Request manager whose requests are all GlideRequest instances.
 */
public class GlideRequests extends j {
    public GlideRequests(@NonNull c_2 glide, @NonNull h lifecycle, @NonNull m treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    @CheckResult
    @NonNull
    public <ResourceType> GlideRequest<ResourceType> i(@NonNull Class<ResourceType> resourceType) {
        // Every typed request from this manager is created here as a GlideRequest. The casts in
        // j(), k(), l(), q(), r() and s() rely on the superclass building those requests through
        // this method.
        return new GlideRequest<>(this.b, this, resourceType, this.c);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Bitmap> j() {
        return (GlideRequest<Bitmap>) super.j();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> k() {
        return (GlideRequest<Drawable>) super.k();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<com.bumptech.glide.load.q.h.c_2> l() {
        return (GlideRequest<com.bumptech.glide.load.q.h.c_2>) super.l();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> q(@Nullable Uri uri) {
        return (GlideRequest<Drawable>) super.q(uri);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> r(@Nullable File file) {
        return (GlideRequest<Drawable>) super.r(file);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> s(@Nullable String path) {
        return (GlideRequest<Drawable>) super.s(path);
    }

    @Override
    protected void x(@NonNull f_2 options) {
        // Options of any other type are wrapped in a new GlideRequestOptions, so the superclass
        // only ever receives that type.
        if (options instanceof GlideRequestOptions) {
            super.x(options);
        } else {
            super.x(new GlideRequestOptions().a(options));
        }
    }
}
