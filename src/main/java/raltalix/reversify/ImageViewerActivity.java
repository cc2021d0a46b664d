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
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import raltalix.core.MediaUtils;
import raltalix.core.Prefs;

import com.bumptech.glide.c_2;
import com.bumptech.glide.i;
import com.bumptech.glide.j;
import com.bumptech.glide.p.f_2;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.R;

public final class ImageViewerActivity extends androidx.appcompat.app.b {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427357);
        final ActionBar actionBar = D();
        if (actionBar != null) {
            actionBar.l();
        }
        // system UI visibility flags, also passed to the window
        int imageFlag = 3;
        // From API 16 the base value replaces 3 rather than being combined with it; from API 19
        // one more bit is ORed on. The same int reaches both the window and the image view, so
        // changing a bit affects both.
        if (Build.VERSION.SDK_INT >= 16) {
            imageFlag = 775;
        }
        if (Build.VERSION.SDK_INT >= 19) {
            imageFlag |= 0x1000;
        }
        getWindow().addFlags(imageFlag);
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
            final j requestManager = c_2.v(imageView);
            i imageRequest;
            // The .gif check is case-sensitive and sees any query string, so such URLs take the
            // other branch.
            if (url.endsWith(".gif")) imageRequest = requestManager.l().y0(url);
            else imageRequest = requestManager.s(url);
            final CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
            circularProgressDrawable.f(70);
            circularProgressDrawable.l(10);
            circularProgressDrawable.g(-21982);
            circularProgressDrawable.start();
            f_2 options = (f_2)
                    new f_2()
                    .T(circularProgressDrawable)
                    .i(2131165326);
            imageRequest.a(options).t0(imageView);
        }
        // The download receives the original url string, including data URIs.
        icon.setOnClickListener(v -> Prefs.download(url));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Returns true for every item, so no item reaches the superclass handler.
        if (item.getItemId() == android.R.id.home) {
            androidx.core.app.f_2.e(this);
        }
        return true;
    }
}
