package raltalix.photocropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import raltalix.reversify.R;

/**
 * Shows the image from the CROP_IMAGE_EXTRA_SOURCE Uri with a crop rectangle; the "Crop" menu item
 * saves the selection as a JPEG in the cache dir and returns it to the caller.
 */
public final class CropImageActivity extends AppCompatActivity {
    private Uri sourceUri;
    private CropImageView cropImageView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image_activity);
        cropImageView = findViewById(R.id.crop_image_view);
        sourceUri = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        // A missing Uri, a failed open and an undecodable image all end here with 204.
        Bitmap bitmap = null;
        try (InputStream in = getContentResolver().openInputStream(sourceUri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception ignored) {
        }
        if (bitmap == null) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE);
            finish();
            return;
        }
        cropImageView.setImageBitmap(bitmap);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.crop_image_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        if (item.getItemId() == R.id.crop_image_menu_crop) {
            cropAndFinish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each crop gets its own file, so a path handed out earlier keeps its picture.
     */
    void cropAndFinish() {
        try {
            final File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                cropImageView.getCroppedBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            final Intent data = new Intent();
            data.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                    new CropImage.ActivityResult(Uri.fromFile(file), sourceUri));
            setResult(RESULT_OK, data);
        } catch (IOException e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE);
        }
        finish();
    }
}
