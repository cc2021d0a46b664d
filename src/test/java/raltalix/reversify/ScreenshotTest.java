/*
 * Tests the screenshot listener: the foreground service, the notification it posts for a new
 * screenshot, and what happens when that notification is opened. A stub provider under the "media"
 * authority answers every query with one row holding the path in MediaStore.path. screenshot()
 * writes a PNG, registers the provider and notifies a change on an image URI, after which
 * notification 13 is expected. Each test sets ShibaUtils.notificationManager to null first, as in
 * a new process. Both tests wait for the notification with Robo.waitFor, because it can appear
 * only after work off the main thread.
 */
package raltalix.reversify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import raltalix.core.MediaUtils;
import raltalix.photocropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;

/** The screenshot listener, from Main's menu to the notification that opens the crop: job 17. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
    /** The media store: answers the DATA column with the path of the newest image. */
    public static final class MediaStore extends ContentProvider {
        /**
         * Static, so the test can set it before Robolectric creates the provider instance that
         * reads it.
         */
        static String path;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The single-value row fits only a projection of one column; MatrixCursor.addRow
            // throws when the row length differs from the number of columns.
            final MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static File screenshot(final Application app) throws Exception {
        final File shot = Robo.png(app.getCacheDir(), "Screenshot_1.png", 30, 20);
        MediaStore.path = shot.getPath();
        Robolectric.setupContentProvider(MediaStore.class, "media");
        // Observers on the image URIs receive this change as if a new image had been added.
        app.getContentResolver().notifyChange(Uri.parse("content://media/external/images/media/7"), null);
        return shot;
    }

    @Test
    public void aServiceTheSystemRestartsWithoutMainStillNotifies() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ShibaUtils.notificationManager = null;
        // START_FLAG_RETRY with no intent, as when the system restarts the service; Main never
        // runs in this test.
        Robolectric.buildService(ShibaUtils.ScreenshotServer.class).create().startCommand(Service.START_FLAG_RETRY, 1);
        screenshot(app);
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(Robo.waitFor(() -> notifications.getNotification(13) != null));
    }

    @Test
    public void aScreenshotGivesANotificationThatOpensTheCropUntilTheListenerIsStopped() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // As in a fresh process: Main's menu fetches the notification manager.
        ShibaUtils.notificationManager = null;
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The menu item starts the service, and the started intent is then used to build it.
        Robo.menu(main, R.id.screen_listener_item);
        final Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ShibaUtils.ScreenshotServer.class.getName(), start.getComponent().getClassName());

        final ShibaUtils.ScreenshotServer server = Robolectric.buildService(ShibaUtils.ScreenshotServer.class, start).create().startCommand(0, 1).get();
        final Notification ongoing = shadowOf(server).getLastForegroundNotification();
        // The service runs in the foreground with ongoing notification 262 on the "ReversifyScr"
        // channel.
        assertEquals(262, shadowOf(server).getLastForegroundNotificationId());
        assertEquals("ReversifyScr", ongoing.getChannelId());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        final File shot = screenshot(app);
        final ShadowNotificationManager notifications = shadowOf(ShibaUtils.notificationManager);
        assertTrue(Robo.waitFor(() -> notifications.getNotification(13) != null));
        final Intent open = shadowOf(notifications.getNotification(13).contentIntent).getSavedIntent();
        // The new-screenshot notification opens Main with action strings[5] and the screenshot's
        // file URI as EXTRA_STREAM.
        assertEquals(MediaUtils.strings[5], open.getAction());
        assertEquals(Uri.fromFile(shot), open.getParcelableExtra(Intent.EXTRA_STREAM));
        final Main opened = Robolectric.buildActivity(Main.class, open).setup().get();
        Robo.idleFor(200);
        // After a 200 ms delay, Main given that intent starts the crop activity for a result.
        assertEquals(CropImageActivity.class.getName(), shadowOf(opened).getNextStartedActivityForResult().intent.getComponent().getClassName());

        assertNotNull(notifications.getNotification(262));
        // Tapping the ongoing notification stops the service, and notification 262 is removed.
        ongoing.contentIntent.send();
        Robo.idle();
        assertEquals(start.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        assertNull(notifications.getNotification(262));
    }
}
