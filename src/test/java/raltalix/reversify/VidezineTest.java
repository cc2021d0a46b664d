/*
 * Walks a shared video from Main into Videzine, steps through its frames, and checks that the
 * saved frame becomes Main's file; a second test checks that Videzine with no video toasts and
 * finishes. The nested Videos provider answers every content URI with one temp file.
 * ShadowMediaPlayer is given an 80000 ms duration for that URI, and the file descriptor transform
 * maps every descriptor to the key "video", which is the key the frame bitmap is registered under
 * for ShadowMediaMetadataRetriever.
 */
package raltalix.reversify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import raltalix.ijk.IjkVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;

/** The video frame picker: job 7. */
@RunWith(RobolectricTestRunner.class)
public class VidezineTest {
    /** Serves any path as the one test video, as a gallery's provider would. */
    public static class Videos extends ContentProvider {
        /**
         * Set by the test before the provider is registered; openFile ignores both the URI and the
         * mode.
         */
        static File file;

        @Override
        public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(final Uri uri) {
            return "video/mp4";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The provider only serves files: query, insert, delete and update do nothing.
         */
        @Override
        public Cursor query(final Uri u, final String[] p, final String s, final String[] a, final String o) {
            return null;
        }

        @Override
        public Uri insert(final Uri u, final ContentValues v) {
            return null;
        }

        @Override
        public int delete(final Uri u, final String s, final String[] a) {
            return 0;
        }

        @Override
        public int update(final Uri u, final ContentValues v, final String s, final String[] a) {
            return 0;
        }
    }

    private static void click(final int id) {
        // Searches every window, not just the activity's content, and clicks the first match;
        // idling after the click lets the seek run.
        for (final View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            final View button = window.findViewById(id);
            if (button != null) {
                button.performClick();
                Robo.idle();
                return;
            }
        }
        throw new AssertionError("no button " + id);
    }

    @Test
    public void aSharedVideoStepsAndItsFrameBecomesTheFile() throws Exception {
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        Robo.idle();
        Videos.file = File.createTempFile("clip", ".mp4", main.getCacheDir());
        // The authority must match the one in the content URI below.
        Robolectric.setupContentProvider(Videos.class, "raltalix.test.videos");
        final Uri video = Uri.parse("content://raltalix.test.videos/clip.mp4");
        // MediaInfo takes the duration (80000 ms) and a preparation delay (0).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, video), new ShadowMediaPlayer.MediaInfo(80000, 0));

        // Delivered through onNewIntent, unlike ShareTest's launch intents, with the same 200 ms
        // delay.
        main.onNewIntent(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, video));
        Robo.idleFor(200);
        final ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(499, started.requestCode);
        assertEquals(Videzine.class.getName(), started.intent.getComponent().getClassName());
        // The video URI travels under the "data_uri" extra.
        assertEquals(video, started.intent.getParcelableExtra("data_uri"));

        DataSource.setFileDescriptorTransform((fd, offset) -> "video");
        final ActivityController<Videzine> screen = Robolectric.buildActivity(Videzine.class, started.intent).setup();
        final Videzine videzine = screen.get();
        Robo.idle();
        final IjkVideoView player = videzine.findViewById(R.id.video_player_view);
        assertEquals(80000, player.getDuration());
        // prev at position 0 stays at 0; next twice reaches 1000, so one step is 500 ms, and prev
        // then returns to 500.
        click(R.id.prev);
        assertEquals(0, player.getCurrentPosition());
        click(R.id.next);
        click(R.id.next);
        assertEquals(1000, player.getCurrentPosition());
        click(R.id.prev);
        // A full pause-to-resume cycle must keep the position at 500.
        screen.pause().stop().restart().start().resume();
        final int position = player.getCurrentPosition();
        assertEquals(500, position);

        final Bitmap frame = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // Frames are keyed in microseconds: 500 ms becomes 500000, and the long keeps longer
        // positions from overflowing int.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("video"), position * 1000L, frame);
        shadowOf(videzine).clickMenuItem(R.id.item_done);
        assertEquals(Activity.RESULT_OK, shadowOf(videzine).getResultCode());
        final Intent result = shadowOf(videzine).getResultIntent();
        final String path = result.getStringExtra("ark");
        // Width 8 shows that the file under "ark" holds the registered 8 by 6 frame.
        assertEquals(8, BitmapFactory.decodeFile(path).getWidth());

        main.onActivityResult(499, Activity.RESULT_OK, result);
        assertEquals(path, main.filePath);
        assertEquals(main.getString(R.string.button_process_now), ((TextView) main.findViewById(R.id.text_view_preview)).getText().toString());
    }

    @Test
    public void withoutAVideoItToastsAndCloses() {
        // Built with no intent, so there is no video URI to play.
        final Videzine videzine = Robolectric.buildActivity(Videzine.class).setup().get();
        assertEquals("Error creating video surface!!", ShadowToast.getTextOfLatestToast());
        assertTrue(videzine.isFinishing());
    }
}
