/*
 * Tests the QR sync scanner, from Main's QR menu item to a session on a local SyncServer.
 * QRScan.syncUrl is static, so it is saved when each test instance is built, set to a local
 * address with no server before each test, and restored afterwards. scanIntent() runs a search in
 * a fresh Main and returns the intent that the QR item starts. scan() grants the camera and starts
 * QRScan with that intent. The tests feed decoded results to handleResult and check toasts,
 * finishing, the intro dialog and camera permission requests.
 */
package raltalix.reversify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import raltalix.core.Prefs;
import raltalix.stubs.SyncServer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** QR sync (job 16): from the menu item after a search to the sync server. */
@RunWith(RobolectricTestRunner.class)
public class QRScanTest {
    private final String syncUrl = QRScan.syncUrl;

    /** No test reaches the real server, even when a code is wrongly taken for a session. */
    @Before
    public void refuseSync() {
        QRScan.syncUrl = "http://127.0.0.1:9/";
    }

    @After
    public void restoreSyncUrl() {
        QRScan.syncUrl = syncUrl;
    }

    /** Searches MainTest.IMAGE in Main and clicks the QR item; returns the intent it starts. */
    private static Intent scanIntent() {
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        Robo.idle();
        MainTest.typeUrl(main, MainTest.IMAGE);
        // The item is checked as visible after the search, before it is clicked.
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.qr_scan_item).isVisible());
        Robo.menu(main, R.id.qr_scan_item);
        return shadowOf(main).getNextStartedActivity();
    }

    private static QRScan scan(final Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final QRScan scan = Robolectric.buildActivity(QRScan.class, intent).setup().get();
        Robo.idle();
        return scan;
    }

    @Test
    public void theQrItemOpensTheScannerWithTheSearchedUrl() {
        final Intent intent = scanIntent();
        assertEquals(QRScan.class.getName(), intent.getComponent().getClassName());
        assertEquals(MainTest.IMAGE, intent.getStringExtra("url"));
    }

    @Test
    public void theIntroShowsUntilDontShowMeAgain() {
        final Intent intent = scanIntent();
        final android.app.Dialog before = Robo.dialog();
        scan(intent);
        // The scanner's intro dialog is a new dialog, and it is showing.
        assertTrue(Robo.dialog() != before && Robo.dialog().isShowing());
        ((AlertDialog) Robo.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Robo.idle();
        // The neutral button stores false under "sqr", and after that a second scanner shows no
        // new dialog.
        assertFalse(Prefs.preferences.getBoolean("sqr", true));
        final AlertDialog last = (AlertDialog) Robo.dialog();
        scan(intent);
        assertTrue(Robo.dialog() == last);
    }

    @Test
    public void aScannedSessionGetsTheSearchedUrlAndAnUnknownOneOrNoServerIsRefused() throws Exception {
        final Intent intent = scanIntent();
        try (SyncServer server = new SyncServer()) {
            // Points the scanner at the local server's base URL and registers a fresh session id.
            QRScan.syncUrl = server.baseUrl();
            final String id = server.newSession();
            final QRScan scan = scan(intent);
            // Only the text after the "reversify:" prefix is the session id.
            scan.handleResult(new Result("reversify:" + id, null, null, BarcodeFormat.QR_CODE));
            assertTrue(Robo.waitFor(scan::isFinishing));
            assertEquals("Server synced with current image search!", ShadowToast.getTextOfLatestToast());
            // The server now holds the searched image URL under that session.
            assertEquals(MainTest.IMAGE, server.sharedUrl(id));

            final QRScan other = scan(intent);
            other.handleResult(new Result("reversify:no-such-session", null, null, BarcodeFormat.QR_CODE));
            assertTrue(Robo.waitFor(other::isFinishing));
            assertEquals("Invalid session id. Make sure you're on correct website.", ShadowToast.getTextOfLatestToast());
        }
        // The same toast text is expected again, so the old toast is cleared to make the next
        // check prove that a new toast was shown.
        ShadowToast.reset();
        // No server is listening at this address, and the scanner reports the same invalid-session
        // toast.
        QRScan.syncUrl = "http://127.0.0.1:9/";
        final QRScan unreachable = scan(intent);
        unreachable.handleResult(new Result("reversify:0123456789", null, null, BarcodeFormat.QR_CODE));
        assertTrue(Robo.waitFor(unreachable::isFinishing));
        assertEquals("Invalid session id. Make sure you're on correct website.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherCodesKeepScanning() {
        final QRScan scan = scan(scanIntent());
        // Runs AsyncTasks inline, so any sync these results started would have already shown a
        // toast or finished the scanner by the checks below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The first result has the right prefix but is not a QR code; the second is a QR code
        // without the prefix. Neither is acted on.
        scan.handleResult(new Result("reversify:0123456789", null, null, BarcodeFormat.EAN_13));
        scan.handleResult(new Result("https://127.0.0.1:9/", null, null, BarcodeFormat.QR_CODE));
        Robo.idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());
    }

    @Test
    public void aRecreatedScannerKeepsItsUrl() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A recreated scanner still has its URL, so it neither toasts an error nor finishes.
        final QRScan scan = Robolectric.buildActivity(QRScan.class, scanIntent()).setup().recreate().get();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());
    }

    @Test
    public void theCameraIsAskedForAgainOnlyWhileItMayBe() {
        final QRScan scan = Robolectric.buildActivity(QRScan.class, scanIntent()).setup().get();
        final String[] camera = {Manifest.permission.CAMERA};
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        assertEquals(0x258, asked.requestCode);
        Robo.mayAskAgain(camera[0], true);
        // Answers a denial, since -1 is PERMISSION_DENIED. While the system may still show a
        // request, the camera is asked for again and a new request object is recorded.
        scan.onRequestPermissionsResult(0x258, camera, new int[]{-1});
        assertNotSame(asked, asked = shadowOf(scan).getLastRequestedPermission());
        Robo.mayAskAgain(camera[0], false);
        // Once asking again is not allowed, neither a denial nor an empty result array causes a
        // new request.
        scan.onRequestPermissionsResult(0x258, camera, new int[]{-1});
        scan.onRequestPermissionsResult(0x258, new String[0], new int[0]);
        assertSame(asked, shadowOf(scan).getLastRequestedPermission());
    }

    @Test
    public void withoutAUrlItToastsAndFinishes() {
        // An intent without a "url" extra makes the scanner toast and finish.
        final QRScan scan = scan(new Intent(RuntimeEnvironment.getApplication(), QRScan.class));
        assertEquals("Unknown error occurred!", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
    }
}
