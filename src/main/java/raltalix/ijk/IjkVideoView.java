package raltalix.ijk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

/**
 * Plays one video with Android's MediaPlayer into this TextureView, in place of the ijkplayer view
 * of the same name. The player is prepared as soon as a URI is set; the picture goes to the texture
 * once it is available. getRenderView() is the view itself, so getBitmap() gives the shown frame
 * (null while there is no texture).
 */
public class IjkVideoView extends TextureView implements TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl {
    private MediaPlayer player;
    private Surface surface;
    private MediaController controller;
    private boolean prepared;
    // Whether playback should run once the player is prepared.
    private boolean playing;
    private int bufferPercent;
    private int videoWidth;
    private int videoHeight;

    public IjkVideoView(final Context context) {
        this(context, null);
    }

    public IjkVideoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setVideoURI(final Uri uri) {
        release(false);
        if (uri == null) return;
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (playing) start();
            if (controller != null) {
                controller.setEnabled(true);
                controller.show();
            }
        });
        player.setOnBufferingUpdateListener((mp, percent) -> bufferPercent = percent);
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        });
        try {
            player.setDataSource(getContext(), uri);
            if (surface != null) player.setSurface(surface);
            player.prepareAsync();
        } catch (final Exception ex) {
            Log.e("REVERSIFY_APP", "", ex);
            release(false);
        }
    }

    public void setMediaController(final MediaController controller) {
        this.controller = controller;
        controller.setMediaPlayer(this);
        controller.setAnchorView(this);
        controller.setEnabled(prepared);
    }

    public TextureView getRenderView() {
        return this;
    }

    /**
     * A paused MediaPlayer draws the sought frame into the texture by itself; this redraws the view
     * with it.
     */
    public void renderFrame() {
        invalidate();
    }

    public void release(final boolean clearTargetState) {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
        prepared = false;
        if (clearTargetState) playing = false;
    }

    @Override
    public void start() {
        if (prepared) player.start();
        playing = true;
    }

    @Override
    public void pause() {
        if (isPlaying()) player.pause();
        playing = false;
    }

    @Override
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(final int msec) {
        seekTo((long) msec);
    }

    public void seekTo(final long msec) {
        if (!prepared) return;
        // SEEK_CLOSEST lands on the exact frame; the older seek goes to a key frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) player.seekTo(msec, MediaPlayer.SEEK_CLOSEST);
        else player.seekTo((int) msec);
    }

    @Override
    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercent;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return player != null ? player.getAudioSessionId() : 0;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Keeps the video's aspect ratio, so the frame taken by getBitmap() is not stretched.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            if (videoWidth * height > width * videoHeight) height = width * videoHeight / videoWidth;
            else width = height * videoWidth / videoHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (controller != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (controller.isShowing()) controller.hide();
            else controller.show();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture texture, final int width, final int height) {
        surface = new Surface(texture);
        if (player != null) player.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture texture, final int width, final int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture texture) {
        if (player != null) player.setSurface(null);
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture texture) {
    }
}
