/*
 * Moves or resizes a crop rectangle while a drag that began on one of nine handles (four corners,
 * four edges or the center) is in progress. The constructor stores the gap between the touch and
 * the grabbed edge or center. Each updateRect call adds that gap back to the finger position, so
 * the rectangle does not jump under the finger. Edges are clamped to the size range copied from
 * CropBounds and snap to the limit rectangle within snapRadius. Past the image or limit edges the
 * motion is damped and the stored gap is shifted, so touchOffset is state carried across the
 * updates of one drag.
 */
package raltalix.photocropper;

import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;

final class CropHandler {
    public enum Handle {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT,
        LEFT, TOP, RIGHT, BOTTOM, CENTER
    }

    private final Handle handle;
    /**
     * Size limits are read from CropBounds once, when the drag starts, and stay fixed for the rest
     * of this handler's life.
     */
    private final float minWidth;
    private final float minHeight;
    private final float maxWidth;
    private final float maxHeight;
    /**
     * The offset changes during the drag whenever a handle is pushed past the image or limit
     * edges, which makes the rectangle lag behind the finger.
     */
    private final PointF touchOffset = new PointF();

    CropHandler(final Handle handle,
                @NonNull final CropBounds bounds,
                final float touchX,
                final float touchY) {
        this.handle = handle;
        minWidth = bounds.getMinWidth();
        minHeight = bounds.getMinHeight();
        maxWidth = bounds.getMaxWidth();
        maxHeight = bounds.getMaxHeight();
        final RectF rectF = bounds.getRect();
        // Offset is edge minus touch: with the left edge at 100 and a touch at 110 the offset is
        // -10, so a later touch at 150 puts the left edge at 140. Edge handles set the axis they
        // do not move to 0.
        if (this.handle == Handle.TOP_LEFT) {
            touchOffset.x = rectF.left - touchX;
            touchOffset.y = rectF.top - touchY;
        } else if (this.handle == Handle.TOP_RIGHT) {
            touchOffset.x = rectF.right - touchX;
            touchOffset.y = rectF.top - touchY;
        } else if (this.handle == Handle.BOTTOM_LEFT) {
            touchOffset.x = rectF.left - touchX;
            touchOffset.y = rectF.bottom - touchY;
        } else if (this.handle == Handle.BOTTOM_RIGHT) {
            touchOffset.x = rectF.right - touchX;
            touchOffset.y = rectF.bottom - touchY;
        } else if (this.handle == Handle.LEFT) {
            touchOffset.x = rectF.left - touchX;
            touchOffset.y = 0;
        } else if (this.handle == Handle.TOP) {
            touchOffset.x = 0;
            touchOffset.y = rectF.top - touchY;
        } else if (this.handle == Handle.RIGHT) {
            touchOffset.x = rectF.right - touchX;
            touchOffset.y = 0;
        } else if (this.handle == Handle.BOTTOM) {
            touchOffset.x = 0;
            touchOffset.y = rectF.bottom - touchY;
        } else if (this.handle == Handle.CENTER) {
            touchOffset.x = rectF.centerX() - touchX;
            touchOffset.y = rectF.centerY() - touchY;
        } else {
            touchOffset.x = 0;
            touchOffset.y = 0;
        }
    }

    void updateRect(final RectF crop,
                    final float x,
                    final float y,
                    final RectF limit,
                    final int maxX,
                    final int maxY,
                    final float snapRadius) {
        final float touchX = x + touchOffset.x;
        final float touchY = y + touchOffset.y;
        // Corners adjust the vertical edge first, then the horizontal one. Each adjust method
        // writes only its own edge and reads only the opposite edge, so the two calls do not
        // affect each other.
        switch (handle) {
            case CENTER:
                moveRect(crop, touchX, touchY, limit, maxX, maxY, snapRadius);
                break;
            case TOP_LEFT:
                adjustTop(crop, touchY, limit, snapRadius);
                adjustLeft(crop, touchX, limit, snapRadius);
                break;
            case TOP_RIGHT:
                adjustTop(crop, touchY, limit, snapRadius);
                adjustRight(crop, touchX, limit, maxX, snapRadius);
                break;
            case BOTTOM_LEFT:
                adjustBottom(crop, touchY, limit, maxY, snapRadius);
                adjustLeft(crop, touchX, limit, snapRadius);
                break;
            case BOTTOM_RIGHT:
                adjustBottom(crop, touchY, limit, maxY, snapRadius);
                adjustRight(crop, touchX, limit, maxX, snapRadius);
                break;
            case LEFT:
                adjustLeft(crop, touchX, limit, snapRadius);
                break;
            case TOP:
                adjustTop(crop, touchY, limit, snapRadius);
                break;
            case RIGHT:
                adjustRight(crop, touchX, limit, maxX, snapRadius);
                break;
            case BOTTOM:
                adjustBottom(crop, touchY, limit, maxY, snapRadius);
                break;
        }
    }

    private void moveRect(@NonNull final RectF crop,
                          final float x,
                          final float y,
                          final RectF limit,
                          final int maxX,
                          final int maxY,
                          final float snapRadius) {
        float dx = x - crop.centerX();
        float dy = y - crop.centerY();
        // If the shift would cross the image (0 to maxX) or the limit, it is damped and half of it
        // is taken from the offset: dx 21 becomes 20 and touchOffset.x drops by 10.
        if (crop.left + dx < 0
                || crop.right + dx > maxX
                || crop.left + dx < limit.left
                || crop.right + dx > limit.right) {
            dx /= 1.05f;
            touchOffset.x -= dx * 0.5f;
        }

        if (crop.top + dy < 0
                || crop.bottom + dy > maxY
                || crop.top + dy < limit.top
                || crop.bottom + dy > limit.bottom) {
            dy /= 1.05f;
            touchOffset.y -= dy * 0.5f;
        }
        crop.offset(dx, dy);
        keepInBounds(crop, limit, snapRadius);
    }

    /**
     * Pulls a side flush with the limit when it lies within snapRadius inside the limit or
     * anywhere beyond it: with limit.left 0, snapRadius 10 and crop.left 6, the rectangle shifts 6
     * left. Right and bottom are checked last, so a rectangle wider than the limit ends flush
     * right.
     */
    private void keepInBounds(@NonNull final RectF crop, @NonNull final RectF limit, final float snapRadius) {
        if (crop.left < limit.left + snapRadius) {
            crop.offset(limit.left - crop.left, 0);
        }
        if (crop.top < limit.top + snapRadius) {
            crop.offset(0, limit.top - crop.top);
        }
        if (crop.right > limit.right - snapRadius) {
            crop.offset(limit.right - crop.right, 0);
        }
        if (crop.bottom > limit.bottom - snapRadius) {
            crop.offset(0, limit.bottom - crop.bottom);
        }
    }

    private void adjustLeft(@NonNull final RectF crop, float x, final RectF limit, final float snapRadius) {
        // Past the image's left edge the position is damped and the offset grows: x -21 becomes
        // -20, and touchOffset.x rises by about 18.2.
        if (x < 0) {
            x /= 1.05f;
            touchOffset.x -= x / 1.1f;
        }
        // Beyond the limit, half the overshoot is added to the offset, so the finger must travel
        // further for the same edge movement.
        if (x < limit.left) {
            touchOffset.x -= (x - limit.left) * 0.5;
        }
        if (x - limit.left < snapRadius) {
            x = limit.left;
        }
        // Width clamps run after the snap and keep right minus left between minWidth and maxWidth,
        // measured from the current right edge.
        if (crop.right - x < minWidth) {
            x = crop.right - minWidth;
        }
        if (crop.right - x > maxWidth) {
            x = crop.right - maxWidth;
        }
        // The snap test is repeated because the clamps may have moved x again.
        crop.left = x - limit.left < snapRadius ? limit.left : x;
    }

    /**
     * Same rules as adjustLeft on the vertical axis, with the height limits measured from the
     * current bottom.
     */
    private void adjustTop(@NonNull final RectF crop, float y, final RectF limit, final float snapRadius) {
        if (y < 0) {
            y /= 1.05f;
            touchOffset.y -= y / 1.1f;
        }
        if (y < limit.top) {
            touchOffset.y -= (y - limit.top) * 0.5f;
        }
        if (y - limit.top < snapRadius) {
            y = limit.top;
        }
        if (crop.bottom - y < minHeight) {
            y = crop.bottom - minHeight;
        }
        if (crop.bottom - y > maxHeight) {
            y = crop.bottom - maxHeight;
        }
        crop.top = y - limit.top < snapRadius ? limit.top : y;
    }

    /**
     * Mirrors adjustLeft against maxX and limit.right, but only the part beyond maxX is damped:
     * with maxX 1000, x 1021 becomes 1020 and touchOffset.x falls by about 18.2.
     */
    private void adjustRight(@NonNull final RectF crop, float x, final RectF limit, final int maxX, final float snapRadius) {
        if (x > maxX) {
            x = maxX + (x - maxX) / 1.05f;
            touchOffset.x -= (x - maxX) / 1.1f;
        }
        if (x > limit.right) {
            touchOffset.x -= (x - limit.right) * 0.5f;
        }
        if (limit.right - x < snapRadius) {
            x = limit.right;
        }
        if (x - crop.left < minWidth) {
            x = crop.left + minWidth;
        }
        if (x - crop.left > maxWidth) {
            x = crop.left + maxWidth;
        }
        crop.right = limit.right - x < snapRadius ? limit.right : x;
    }

    private void adjustBottom(@NonNull final RectF crop, float y, final RectF limit, final int maxY, final float snapRadius) {
        if (y > maxY) {
            y = maxY + (y - maxY) / 1.05f;
            touchOffset.y -= (y - maxY) / 1.1f;
        }
        if (y > limit.bottom) {
            touchOffset.y -= (y - limit.bottom) * 0.5f;
        }
        if (limit.bottom - y < snapRadius) {
            y = limit.bottom;
        }
        if (y - crop.top < minHeight) {
            y = crop.top + minHeight;
        }
        if (y - crop.top > maxHeight) {
            y = crop.top + maxHeight;
        }
        crop.bottom = limit.bottom - y < snapRadius ? limit.bottom : y;
    }
}
