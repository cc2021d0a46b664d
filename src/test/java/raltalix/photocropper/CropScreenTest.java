/*
 * Tests the crop screen by itself on a 300x200 PNG that is red with a blue top-left quarter,
 * written to the cache folder. open() starts CropImageActivity with that file's URI and works out
 * where the picture sits inside the crop view; it fills the cropper, view and frame fields, so it
 * must run before drag() or any check. drag() sends one down, move and up touch sequence to the
 * view. Each test then reads the crop either from the view or from the result the activity
 * returns. The last test starts the screen on a file that does not exist.
 */
package raltalix.photocropper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import raltalix.reversify.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The crop screen on its own (job 5): a drag, its limits, and an image it cannot read. */
@RunWith(RobolectricTestRunner.class)
public class CropScreenTest {
    private final File cache = RuntimeEnvironment.getApplication().getCacheDir();
    private CropImageActivity cropper;
    private CropImageView view;
    // the picture's frame and middle in the view, and view pixels per picture pixel
    private float left, top, right, bottom, midX, midY, scale;

    /**
     * Computes the frame as the picture scaled to fit the view and centred in it, which is where
     * the drag coordinates in the tests must land.
     */
    private void open(final Uri source) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
                .putExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE, source);
        cropper = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        // Runs the main looper's pending tasks before the view's size is read below.
        shadowOf(Looper.getMainLooper()).idle();
        view = cropper.findViewById(R.id.crop_image_view);
        // Uses the smaller of the two ratios so that the whole picture fits. For example, a
        // 600x600 view gives min(2, 3) = 2, so the picture is drawn 600x400 with left 0 and top
        // 100.
        scale = Math.min(view.getWidth() / 300f, view.getHeight() / 200f);
        left = (view.getWidth() - 300 * scale) / 2;
        top = (view.getHeight() - 200 * scale) / 2;
        right = left + 300 * scale;
        bottom = top + 200 * scale;
        midX = (left + right) / 2;
        midY = (top + bottom) / 2;
    }

    /** A 300x200 picture, red with a blue top-left quarter. */
    private Uri picture() throws Exception {
        final Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        final int[] blue = new int[150 * 100];
        Arrays.fill(blue, Color.BLUE);
        // Uses a stride of 150 from (0,0) and paints only the 150x100 top-left quarter, which is
        // the blue area later tests look for.
        bitmap.setPixels(blue, 0, 150, 0, 0, 150, 100);
        // Each call writes over the same cache file.
        final File file = new File(cache, "cat.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private void drag(final float fromX, final float fromY, final float toX, final float toY) {
        // A single move event takes the handle straight from the start point to the end point, and
        // the up event at the same point ends the drag there.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void aDragCropsThePictureToTheSelectedArea() throws Exception {
        final Uri source = picture();
        open(source);
        // Moving the right edge from the picture's right to its middle keeps the left half. That
        // is 150x200 picture pixels, whatever the view's scale.
        drag(right, midY, midX, midY);
        // Cropping through the menu returns RESULT_OK with a result parcel that holds both the
        // source URI and the URI of the written crop.
        shadowOf(cropper).clickMenuItem(R.id.crop_image_menu_crop);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        assertTrue(cropper.isFinishing());
        final CropImage.ActivityResult result =
                shadowOf(cropper).getResultIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_RESULT);
        assertEquals(source, result.getOriginalUri());
        final Bitmap cropped = BitmapFactory.decodeFile(result.getUri().getPath());
        assertEquals(150, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
        final int pixel = cropped.getPixel(10, 10);
        // Pixel (10,10) lies in the blue quarter. The colour is checked against ranges rather than
        // with exact equality.
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
    }

    @Test
    public void aDragPastALimitIsHeld() throws Exception {
        open(picture());
        // the top-left corner to the middle leaves the bottom-right quarter
        drag(left, top, midX, midY);
        Bitmap cropped = view.getCroppedBitmap();
        assertEquals(150, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
        assertEquals(Color.RED, cropped.getPixel(0, 0));
        // moved far past the top-left, it stops at the picture's corner, not the view's
        drag((midX + right) / 2, (midY + bottom) / 2, -1000, -1000);
        cropped = view.getCroppedBitmap();
        assertEquals(150, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
        assertEquals(Color.BLUE, cropped.getPixel(0, 0));
        assertEquals(Color.BLUE, cropped.getPixel(149, 99));
        // the right edge dragged past the left one stops at the smallest width
        final float density = view.getResources().getDisplayMetrics().density;
        // The crop now spans left to midX, so midX is its right edge, and the y value is halfway
        // down it. Dragging that edge far to the left shrinks the width to its minimum.
        drag(midX, (top + midY) / 2, -1000, (top + midY) / 2);
        cropped = view.getCroppedBitmap();
        // The minimum is 48 dp in view pixels, turned back into picture pixels. With density 1 and
        // scale 2, for example, that gives 24.
        assertEquals(Math.round(48 * density / scale), cropped.getWidth());
        assertEquals(100, cropped.getHeight());
    }

    @Test
    public void anUnreadableImageGivesTheErrorResult() {
        // No file exists at this path, so the activity finishes at once with the crop library's
        // error code.
        open(Uri.fromFile(new File(cache, "missing.png")));
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, shadowOf(cropper).getResultCode());
        assertTrue(cropper.isFinishing());
    }
}
