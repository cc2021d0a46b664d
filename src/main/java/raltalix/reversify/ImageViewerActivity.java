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
        setContentView(2131427357);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // system UI visibility flags, also set on the window's decor view
        int imageFlag = 3;
        // From API 16 the base value replaces 3 rather than being combined with it; from API 19
        // one more bit is ORed on. The same int reaches both the decor view and the image view, so
        // changing a bit affects both.
        if (Build.VERSION.SDK_INT >= 16) {
            imageFlag = 775;
        }
        if (Build.VERSION.SDK_INT >= 19) {
            imageFlag |= 0x1000;
        }
        getWindow().getDecorView().setSystemUiVisibility(imageFlag);
        final Intent intent = getIntent();
        // Without a non-blank "url" extra, the layout stays empty and no download listener is set.
        if (intent == null) return;
        final Bundle extras = intent.getExtras();
        if (extras == null) return;
        final String url = extras.getString("url");
        if (MediaUtils.isBlank(url)) return;
        final View icon = findViewById(R.id.icon);
        PhotoView imageView = findViewById(2131230910);
        imageView.setSystemUiVisibility(imageFlag);
        imageView.setZoomable(true);
        imageView.setZoomTransitionDuration(400);
        if (url.startsWith("data:image")) {
            // The payload is everything after the first comma. With no comma, the whole string is
            // decoded.
            final byte[] contents = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(contents, 0, contents.length));
        } else {
            final RequestManager requestManager = Glide.with(imageView);
            RequestBuilder<?> imageRequest;
            // The .gif check is case-sensitive and sees any query string, so such URLs take the
            // other branch.
            if (url.endsWith(".gif")) imageRequest = requestManager.asGif().load(url);
            else imageRequest = requestManager.load(url);
            final CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
            circularProgressDrawable.setCenterRadius(70);
            circularProgressDrawable.setStrokeWidth(10);
            circularProgressDrawable.setColorSchemeColors(-21982);
            circularProgressDrawable.start();
            RequestOptions options = (RequestOptions)
                    new RequestOptions()
                    .placeholder(circularProgressDrawable)
                    .error(2131165326);
            imageRequest.apply(options).into(imageView);
        }
        // The download receives the original url string, including data URIs.
        icon.setOnClickListener(v -> Prefs.download(url));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Returns true for every item, so no item reaches the superclass handler.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
        }
        return true;
    }
}
