/*
 * Plays the video named by the data_uri extra, lets the user step through it frame by frame, and
 * returns the chosen frame as a PNG file. onCreate builds a VideoFrameExtractor from the intent
 * and starts playback. The controller's previous and next buttons move by seekStep milliseconds,
 * the menu either changes that step or saves the frame, and onDestroy releases both the extractor
 * and the player. The caller receives RESULT_OK with the file path under the ark extra, otherwise
 * RESULT_CANCELED.
 */
package raltalix.reversify;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;

import raltalix.core.MediaUtils;
import raltalix.core.ShibaController;
import raltalix.core.VideoFrameExtractor;
import raltalix.ijk.IjkVideoView;

import java.io.File;
import java.io.FileOutputStream;

public class Videzine extends AppCompatActivity {
    private VideoFrameExtractor mediaSource;
    private IjkVideoView videoView;
    /**
     * Milliseconds moved per previous or next press; it stays 500 until changed in the seek-rate
     * dialog.
     */
    private long seekStep = 500;
    private boolean hintShown = false;

    private void startPlayback(final Bundle savedInstanceState, final Uri videoPath) {
        if (savedInstanceState == null || videoView == null)
            videoView = findViewById(R.id.video_player_view);

        final ShibaController controller = new ShibaController(this);
        // Each press pauses, shifts by seekStep and renders that frame, with the controller
        // timeout stopped during the seek. Next adds the step while the position is below the
        // duration and otherwise holds at the duration. Previous subtracts while above 0 and
        // otherwise uses 0. For example, at 1200 with a step of 500, next seeks to 1700 and
        // previous to 700.
        controller.setPrevNextListeners(view -> {
            controller.setTimeout(360000);
            videoView.pause();
            controller.stopTimeout();
            long pos = videoView.getCurrentPosition();
            long duration = videoView.getDuration();
            // The hint appears on the first step press only, once per activity instance.
            if (!hintShown) {
                Toast.makeText(this, "Try changing frame seek rate if frames are moving too slow or too fast.", Toast.LENGTH_SHORT).show();
                hintShown = true;
            }
            boolean next = view.getId() == R.id.next;
            if (next) {
                pos = pos < duration ? pos + seekStep : duration;
            } else {
                pos = pos > 0 ? pos - seekStep : 0;
            }
            videoView.seekTo(pos);
            videoView.renderFrame();
            controller.startTimeout();
        });
        videoView.setMediaController(controller);
        videoView.setVideoURI(videoPath);
        videoView.start();
    }

    private void releasePlayer() {
        try {
            if (videoView != null) videoView.release(true);
        } catch (final Exception ex) {
            Log.e("REVERSIFY_APP", "", ex);
        }
    }

    private void showSeekRateDialog() {
        final View seeker = View.inflate(this, R.layout.seekbar, null);
        final AppCompatTextView value = seeker.findViewById(R.id.seek_value);
        final AppCompatSeekBar seekBar = seeker.findViewById(R.id.seeker);

        // The slider tops out at an eighth of the duration, or at 1000 when that is below 1, as
        // for a duration under 8. Progress stores the step minus 1, so a 60000 ms video allows
        // steps from 1 to 7501 ms.
        final int max = videoView.getDuration() / 8;
        seekBar.setMax(max < 1 ? 1000 : max);
        seekBar.setProgress((int) seekStep - 1);
        value.setText(String.valueOf(seekStep));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                value.setText(String.valueOf(progress + 1));
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
        new AlertDialog.Builder(this).setView(seeker)
                .setPositiveButton("OK", (d, i) -> {
                    if (i == DialogInterface.BUTTON_POSITIVE) {
                        // Only OK applies the slider value; Cancel leaves seekStep unchanged.
                        seekStep = seekBar.getProgress() + 1;
                        if (seekStep == 0) {
                            seekStep = 100;
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void saveFrameAndFinish() {
        // The result stays CANCELED unless the PNG is written. The render view's bitmap is tried
        // first; when it is null, the extractor frame at the current position, in microseconds.
        setResult(RESULT_CANCELED);
        if (videoView != null && mediaSource != null) {
            if (videoView.isPlaying()) videoView.pause();
            Bitmap thumbnail;
            try {
                thumbnail = java.util.Objects.requireNonNull(videoView.getRenderView().getBitmap());
            } catch (final Exception ex) {
                thumbnail = mediaSource.getFrameAt(videoView.getCurrentPosition() * 1000L);
            }
            // The file name is fixed, so each save overwrites the last frame. PNG is lossless, so
            // the quality of 100 has no effect.
            final File frameFile = new File(getCacheDir(), "video_frame.png");
            try (final FileOutputStream output = new FileOutputStream(frameFile)) {
                if (thumbnail == null) throw new NullPointerException();
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, output);
                thumbnail.recycle();
                setResult(RESULT_OK, new Intent().putExtra("ark", frameFile.getAbsolutePath()));
            } catch (final Exception ex) {
                Toast.makeText(this, "Error processing frame!!\n" + "Try taking screenshot and search as image.", Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videzine);
        setSupportActionBar(findViewById(R.id.video_toolbar));
        mediaSource = ShibaUtils.getIntentSource(this);
        if (mediaSource == null) {
            Toast.makeText(this, "Error creating video surface!!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        final Uri uri = mediaSource.getUri();
        final String scheme = uri.getScheme();
        // A content Uri or one without a scheme plays as is; any other scheme, such as file, goes
        // through MediaUtils.findMediaUri first.
        startPlayback(savedInstanceState, scheme == null || scheme.equals(ContentResolver.SCHEME_CONTENT) ? uri : MediaUtils.findMediaUri(getContentResolver(), uri));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.videzine, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (mediaSource != null) mediaSource.release();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        final int id = item.getItemId();
        // CANCELED is set before any item is handled; only a successful frame save replaces it
        // with RESULT_OK.
        setResult(RESULT_CANCELED);
        if (id == R.id.item_done) {
            saveFrameAndFinish();
        } else if (id == R.id.item_seek_rate) {
            showSeekRateDialog();
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Playback pauses here; the player is released only in onDestroy.
        if (videoView != null) videoView.pause();
        super.onPause();
    }
}
