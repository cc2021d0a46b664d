/*
 * Shows one image full screen with zoom, taken from the "url" extra of the starting intent. Inline
 * data:image URIs are decoded on the main thread into a bitmap. Other URLs go through Glide, as an
 * animated GIF when the URL ends in .gif, with a spinning drawable while loading and a placeholder
 * drawable on error. The icon view downloads the same URL through Prefs.
 */
package raltalix.reversify;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import raltalix.core.MediaUtils;
import raltalix.core.Prefs;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;

public final class ImageViewerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saving asks for its folder over this activity.
        MediaUtils.activityProvider = () -> this;
        setContentView(R.layout.activity_image_viewer);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // system UI visibility flags, also set on the window's decor view
        int imageFlag = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // From API 16 the layout also goes fullscreen and stable behind the navigation bar; from
        // API 19 immersion is sticky. The same int reaches both the decor view and the image view,
        // so changing a bit affects both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageFlag |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            imageFlag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(imageFlag);
        // If the intent, its extras or a non-blank url is missing, the layout stays empty and the
        // icon gets no click listener.
        final Intent intent = getIntent();
        if (intent == null) return;
        final Bundle extras = intent.getExtras();
        if (extras == null) return;
        final String url = extras.getString("url");
        if (MediaUtils.isBlank(url)) return;
        final View icon = findViewById(R.id.icon);
        PhotoView imageView = findViewById(R.id.photo_view);
        imageView.setSystemUiVisibility(imageFlag);
        imageView.setZoomable(true);
        imageView.setZoomTransitionDuration(400);
        if (url.startsWith("data:image")) {
            // Everything after the first comma is read as Base64. With no comma, indexOf gives -1
            // and the whole string is decoded.
            final byte[] contents = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(contents, 0, contents.length));
        } else {
            final RequestManager requestManager = Glide.with(imageView);
            RequestBuilder<?> imageRequest;
            // The test is on the raw URL text, so a URL with a query string after .gif takes the
            // default path.
            if (url.endsWith(".gif")) imageRequest = requestManager.asGif().load(url);
            else imageRequest = requestManager.load(url);
            final CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
            circularProgressDrawable.setCenterRadius(70);
            circularProgressDrawable.setStrokeWidth(10);
            circularProgressDrawable.setColorSchemeColors(-21982);
            // The drawable animates only after start(), so it is started before Glide receives it
            // as the placeholder.
            circularProgressDrawable.start();
            imageRequest.apply(new RequestOptions()
                    .placeholder(circularProgressDrawable)
                    .error(R.drawable.ic_image_placeholder)).into(imageView);
        }
        icon.setOnClickListener(v -> Prefs.download(url));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
        }
        // Returns true for every item, so each menu selection counts as handled here.
        return true;
    }
}
