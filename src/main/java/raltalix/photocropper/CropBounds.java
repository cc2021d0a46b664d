package raltalix.photocropper;

import android.graphics.RectF;

import androidx.annotation.NonNull;

/**
 * The crop rectangle, in view coordinates, with the sizes it may take. The rectangle is shared,
 * not copied: CropHandler moves this very object.
 */
final class CropBounds {
    private final RectF rect;
    private final float minWidth;
    private final float minHeight;
    private final float maxWidth;
    private final float maxHeight;

    CropBounds(@NonNull final RectF rect,
               final float minWidth,
               final float minHeight,
               final float maxWidth,
               final float maxHeight) {
        this.rect = rect;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @NonNull
    RectF getRect() {
        return rect;
    }

    float getMinWidth() {
        return minWidth;
    }

    float getMinHeight() {
        return minHeight;
    }

    float getMaxWidth() {
        return maxWidth;
    }

    float getMaxHeight() {
        return maxHeight;
    }
}
