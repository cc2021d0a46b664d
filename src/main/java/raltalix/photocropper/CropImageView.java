package raltalix.photocropper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Draws the bitmap fitted and centered in the view, with the crop rectangle over it. A touch grabs
 * the corner or edge near it, or the whole rectangle from inside, and CropHandler moves it within
 * the image. Both rectangles are in view coordinates.
 */
public final class CropImageView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    // how far from an edge a touch still grabs it; also the smallest crop size is twice this
    private final float touchRadius;
    private final float snapRadius;
    private Bitmap bitmap;
    private CropHandler cropHandler;

    public CropImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        snapRadius = 3 * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.WHITE);
    }

    public void setImageBitmap(@NonNull final Bitmap bitmap) {
        this.bitmap = bitmap;
        fitImage();
        invalidate();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Scales the image to fit the view and resets the crop rectangle to the whole image.
     */
    private void fitImage() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        final float scale = Math.min((float) getWidth() / bitmap.getWidth(),
                (float) getHeight() / bitmap.getHeight());
        final float w = bitmap.getWidth() * scale;
        final float h = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        cropRect.set(imageRect);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, null, imageRect, null);
        canvas.drawRect(cropRect, paint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                final CropHandler.Handle handle = pickHandle(x, y);
                if (handle == null) return false;
                final CropBounds bounds = new CropBounds(cropRect,
                        Math.min(2 * touchRadius, imageRect.width()),
                        Math.min(2 * touchRadius, imageRect.height()),
                        imageRect.width(), imageRect.height());
                cropHandler = new CropHandler(handle, bounds, x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (cropHandler == null) return false;
                cropHandler.updateRect(cropRect, x, y, imageRect, getWidth(), getHeight(), snapRadius);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cropHandler = null;
                return true;
        }
        return false;
    }

    /**
     * Corners win over edges and edges over the inside; a touch elsewhere grabs nothing.
     */
    private CropHandler.Handle pickHandle(final float x, final float y) {
        if (bitmap == null) return null;
        final boolean left = Math.abs(x - cropRect.left) < touchRadius;
        final boolean right = Math.abs(x - cropRect.right) < touchRadius;
        final boolean top = Math.abs(y - cropRect.top) < touchRadius;
        final boolean bottom = Math.abs(y - cropRect.bottom) < touchRadius;
        final boolean inX = x > cropRect.left - touchRadius && x < cropRect.right + touchRadius;
        final boolean inY = y > cropRect.top - touchRadius && y < cropRect.bottom + touchRadius;
        if (top && left) return CropHandler.Handle.TOP_LEFT;
        if (top && right) return CropHandler.Handle.TOP_RIGHT;
        if (bottom && left) return CropHandler.Handle.BOTTOM_LEFT;
        if (bottom && right) return CropHandler.Handle.BOTTOM_RIGHT;
        if (left && inY) return CropHandler.Handle.LEFT;
        if (right && inY) return CropHandler.Handle.RIGHT;
        if (top && inX) return CropHandler.Handle.TOP;
        if (bottom && inX) return CropHandler.Handle.BOTTOM;
        if (cropRect.contains(x, y)) return CropHandler.Handle.CENTER;
        return null;
    }

    /**
     * The part of the bitmap under the crop rectangle. Before the view has a size the whole
     * bitmap is returned.
     */
    @NonNull
    public Bitmap getCroppedBitmap() {
        if (imageRect.isEmpty()) return bitmap;
        final float scaleX = bitmap.getWidth() / imageRect.width();
        final float scaleY = bitmap.getHeight() / imageRect.height();
        final int left = Math.max(0, Math.round((cropRect.left - imageRect.left) * scaleX));
        final int top = Math.max(0, Math.round((cropRect.top - imageRect.top) * scaleY));
        final int right = Math.min(bitmap.getWidth(), Math.round((cropRect.right - imageRect.left) * scaleX));
        final int bottom = Math.min(bitmap.getHeight(), Math.round((cropRect.bottom - imageRect.top) * scaleY));
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }
}
