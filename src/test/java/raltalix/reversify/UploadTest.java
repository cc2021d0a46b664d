/*
 * Builds Main before each test and checks what follows a crop: the cropped file waiting in the
 * panel, toasts for a missing or failed crop, an upload to a local UploadServer followed by a
 * search, the key check refusing, and legacy mode after a crash. ImageUploader's static keys field
 * is set by reflection for the upload test and set back to null after every test, so the key-check
 * test runs with null keys. cropImage takes an image through the pick result, CropImageActivity
 * and the crop result, and must run before processAtOriginalSize.
 */
package raltalix.reversify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import raltalix.core.App;
import raltalix.core.ImageUploader;
import raltalix.core.MediaUtils;
import raltalix.core.Prefs;
import raltalix.photocropper.CropImageActivity;
import raltalix.stubs.UploadServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Crop, upload and search: jobs 3 and 4, behind the upload's key check, and the crash fallback. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private Main main;

    @Before
    public void start() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        Robo.idle();
    }

    @After
    public void forgetKeys() throws Exception {
        // keys is static, so resetting it stops one test's keys from reaching the next.
        setKeys(null);
    }

    /** The test's own call stands where the key check would pass. */
    private static void setKeys(final String[] keys) throws Exception {
        // Looked up by name, so renaming the field makes this throw NoSuchFieldException.
        final Field field = ImageUploader.class.getDeclaredField("keys");
        field.setAccessible(true);
        field.set(null, keys);
    }

    /** Picks an image through the crop screen, as the picker's result does. */
    private File cropImage() throws Exception {
        final File image = Robo.png(main.getCacheDir(), "cat.png", 300, 200);
        // 100 is the request code of the image pick, and the answer is the crop screen's start.
        main.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        final Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        final CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(cropper).clickMenuItem(R.id.crop_image_menu_crop);
        // The crop result is passed back by hand under 203, because the two activities are built
        // separately and Robolectric does not deliver one's result to the other.
        main.onActivityResult(203, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Robo.idleFor(500);
        return image;
    }

    private void processAtOriginalSize() {
        main.findViewById(R.id.buttonProcess).performClick();
        final AlertDialog sizes = (AlertDialog) Robo.dialog();
        // Picks the first item of the dialog that the process button opens.
        shadowOf(sizes.getListView()).performItemClick(0);
    }

    @Test
    public void aCroppedImageWaitsInTheMediaPanel() throws Exception {
        cropImage();
        assertTrue(main.filePath.startsWith(main.getCacheDir().getPath()));
        assertEquals(main.getString(R.string.button_process_now), ((TextView) main.findViewById(R.id.text_view_preview)).getText().toString());
    }

    @Test
    public void processWithoutAFileAsksForOne() {
        main.findViewById(R.id.buttonProcess).performClick();
        assertEquals(MediaUtils.strings[15], ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreadableCropGivesTheErrorToast() {
        // Result code 204 with no data intent.
        main.onActivityResult(203, 204, null);
        assertEquals(MediaUtils.strings[7], ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theUploadedImageIsSearchedInTheCurrentTab() throws Exception {
        try (UploadServer server = new UploadServer()) {
            // Pointing this entry at the local server keeps the upload off the network.
            Glider.defaultValues[3] = server.baseUrl();
            setKeys(new String[]{"album", "Client-ID test"});
            cropImage();
            // Read before processing so the bytes the server received can be compared with the
            // cropped file.
            final byte[] sent = Files.readAllBytes(new File(main.filePath).toPath());
            processAtOriginalSize();
            final TabFragment tab = (TabFragment) main.pagerAdapter.getItem(0);
            // The upload finishes later, so the test waits until the tab has a URL.
            assertTrue(Robo.waitFor(() -> tab.url != null));
            final String link = main.searchQuery;
            assertTrue(link.startsWith(server.baseUrl()));
            assertEquals(MainTest.results(25512, link), tab.url);
            assertArrayEquals(sent, server.image(link));
            assertTrue(main.progressDialog != null && !main.progressDialog.isShowing());
            final TextView progress = main.progressDialog.findViewById(android.R.id.message);
            // The progress message keeps its last text after the dialog is dismissed.
            assertTrue(progress.getText().toString().endsWith("\n100% / 100%"));
        }
    }

    @Test
    public void theKeyCheckRefusesAnEditedVersion() throws Exception {
        cropImage();
        processAtOriginalSize();
        // With no keys set, Main refuses and finishes itself.
        assertTrue(Robo.waitFor(main::isFinishing));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Looks like you're using edited/unofficial version."));
    }

    @Test
    public void aCrashTurnsLegacyModeOnAtTheNextStart() throws Exception {
        final Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        // The thread has no handler of its own, so the exception goes to the default uncaught
        // handler; join() returns only after that handler has run.
        crashing.start();
        crashing.join();
        // Running the application's onCreate again stands for the next start, which must see the
        // crash and turn legacy mode on in both App and the preferences.
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(App.legacyMode);
        assertTrue(Prefs.preferences.getBoolean("legacy", false));
    }
}
