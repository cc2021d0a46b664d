/*
 * Narrows Glide's RequestOptions so that each overridden builder call returns GlideRequestOptions
 * instead of the base type, and a chain such as centerCrop().override(w, h).diskCacheStrategy(s)
 * continues without casts at the call site. Each override only delegates to the superclass and
 * casts its result. The casts hold because the base methods return either this object or a clone
 * of it, and a clone made through Object.clone keeps the runtime class.
 */
package raltalix.reversify;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose chained calls keep this type.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    /**
     * Sets the drawable shown while the load is in progress; a null drawable is accepted.
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions placeholder(@Nullable final Drawable drawable) {
        return (GlideRequestOptions) super.placeholder(drawable);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions priority(@NonNull final Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    /**
     * Stores a typed value for a Glide Option; the shared type parameter Y ties the value to its
     * option, so a mismatched pair fails to compile.
     */
    @CheckResult
    @NonNull
    @Override
    public <Y> GlideRequestOptions set(@NonNull final Option<Y> option, @NonNull final Y value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions signature(@NonNull final com.bumptech.glide.load.Key key) {
        return (GlideRequestOptions) super.signature(key);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestOptions sizeMultiplier(final float sizeMultiplier) {
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequestOptions skipMemoryCache(final boolean skip) {
        return (GlideRequestOptions) super.skipMemoryCache(skip);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions transform(@NonNull final Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions useAnimationPool(boolean flag) {
        return (GlideRequestOptions) super.useAnimationPool(flag);
    }

    /**
     * Merges the settings of another options object, of any subclass, into this one and keeps this
     * type for further chaining.
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions apply(@NonNull final BaseRequestOptions<?> options) {
        return (GlideRequestOptions) super.apply(options);
    }

    /**
     * After autoClone, later builder calls on a locked instance work on a copy and leave the
     * receiver unchanged, so callers must keep the object each call returns, as CheckResult asks.
     */
    @NonNull
    @Override
    public GlideRequestOptions autoClone() {
        return (GlideRequestOptions) super.autoClone();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.centerCrop();
    }

    /**
     * Returns a GlideRequestOptions because the superclass copies through Object.clone, which
     * keeps the runtime class; the class declares Cloneable to match.
     */
    @CheckResult
    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions decode(@NonNull final Class<?> decodeType) {
        return (GlideRequestOptions) super.decode(decodeType);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions diskCacheStrategy(@NonNull final DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions) super.dontAnimate();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions downsample(@NonNull final DownsampleStrategy downsampleStrategy) {
        return (GlideRequestOptions) super.downsample(downsampleStrategy);
    }

    /**
     * Takes an Android drawable resource id to show when the load fails.
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions error(@DrawableRes int resourceId) {
        return (GlideRequestOptions) super.error(resourceId);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) super.fitCenter();
    }

    /**
     * Unlike the other overrides, this returns the receiver itself rather than the superclass
     * result; the superclass call does the locking.
     */
    @NonNull
    @Override
    public GlideRequestOptions lock() {
        super.lock();
        return (GlideRequestOptions) this;
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions optionalCenterInside() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }

    /**
     * Sets the target width and height in pixels that the loaded resource is sized against,
     * instead of the size of the view.
     */
    @CheckResult
    @Override
    @NonNull
    public GlideRequestOptions override(final int width, final int height) {
        return (GlideRequestOptions) super.override(width, height);
    }
}
