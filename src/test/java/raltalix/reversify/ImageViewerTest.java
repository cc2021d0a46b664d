/*
 * Tests the image viewer activity: showing an image and saving it through a folder picker. Before
 * each test, Main is started and a 30x20 red PNG is made, and its bytes are kept. The viewer gets
 * those bytes either inline as a data URL or from a local HttpServer, which is stopped after each
 * test. save() opens the viewer, taps its download icon, chooses the folder from the picker
 * dialog, and waits for a given toast. The saving test points MediaUtils.sdcardDir at a temporary
 * folder and checks what ends up in it.
 */
package raltalix.reversify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static raltalix.core.MediaUtils.strings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import raltalix.core.MediaUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** The image viewer, opened from Main, and saving its image in a chosen folder: jobs 11 and 12. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
    @Rule
    public final TemporaryFolder storage = new TemporaryFolder();
    private Main main;
    private byte[] png;
    private HttpServer server;

    @Before
    public void start() throws Exception {
        main = Robolectric.buildActivity(Main.class).setup().get();
        Robo.idle();
        png = Files.readAllBytes(Robo.png(main.getCacheDir(), "cat.png", 30, 20).toPath());
    }

    @After
    public void stop() {
        // The server is null in tests that never call serve().
        if (server != null) server.stop(0);
    }

    private String dataUrl() {
        return "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP);
    }

    /** Serves the test image on 127.0.0.1 and answers its URL. */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back on the return line.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cat.png", exchange -> {
            // The exact length is sent, so the client gets a fixed-length body.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/cat.png";
    }

    private ImageView viewer(final String url) {
        return Robolectric.buildActivity(ImageViewerActivity.class, new Intent().putExtra("url", url)).setup().get().findViewById(R.id.photo_view);
    }

    @Test
    public void theViewerShowsDataAndHttpImages() throws Exception {
        assertEquals(30, ((BitmapDrawable) viewer(dataUrl()).getDrawable()).getBitmap().getWidth());
        final ImageView fetched = viewer(serve());
        assertTrue(Robo.waitFor(() -> fetched.getDrawable() instanceof BitmapDrawable));
        assertEquals(Color.RED, ((BitmapDrawable) fetched.getDrawable()).getBitmap().getPixel(0, 0));
    }

    /** Taps the viewer's download icon, opens the folder "Pictures" in the picker and selects it. */
    private void save(final String url, final String toast) throws Exception {
        viewer(url).getRootView().findViewById(R.id.icon).performClick();
        // The download action looks up the current activity through this provider, which must be
        // the viewer by now.
        assertEquals(ImageViewerActivity.class, MediaUtils.activityProvider.get().getClass());
        Robo.idle();
        final AlertDialog picker = (AlertDialog) Robo.dialog();
        final ListAdapter folders = picker.getListView().getAdapter();
        // The storage root holds the Pictures folder and notes.txt, yet the picker lists only ".."
        // and one more entry, so the file is not listed and entry 1 is Pictures.
        assertEquals(2, folders.getCount());
        assertEquals("..", ((File) folders.getItem(0)).getName());
        shadowOf(picker.getListView()).performItemClick(1);
        // Clears earlier toasts so that the wait below only ends on a toast from this save.
        ShadowToast.reset();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robo.waitFor runs the main looper every 50 ms for up to ten seconds.
        assertTrue(Robo.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void theViewerSavesTheImageInTheChosenFolder() throws Exception {
        // The storage root, here a temporary folder.
        MediaUtils.sdcardDir = storage.getRoot();
        final File pictures = storage.newFolder("Pictures");
        storage.newFile("notes.txt");
        viewer(dataUrl()).getRootView().findViewById(R.id.icon).performClick();
        // Without the storage permission, the icon only toasts and opens no picker.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Storage permissions are denied"));

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        save(dataUrl(), strings[45]);
        final File[] saved = pictures.listFiles();
        assertEquals(1, saved.length);
        // A data URL has no file name, so the saved file gets a generated image_<digits>.png name.
        assertTrue(saved[0].getName().matches("image_\\d+\\.png"));
        assertArrayEquals(png, Files.readAllBytes(saved[0].toPath()));
        save(serve(), strings[45]);
        // A URL download keeps the name from the URL's path, here cat.png.
        assertArrayEquals(png, Files.readAllBytes(new File(pictures, "cat.png").toPath()));
        // A fetch that fails leaves no file and reports no completion.
        save("http://127.0.0.1:9/gone.png", strings[41]);
        // Runs the looper a little longer to check that no later toast replaces the failure one.
        Robo.idleFor(100);
        assertEquals(strings[41], ShadowToast.getTextOfLatestToast());
        assertFalse(new File(pictures, "gone.png").exists());
    }
}
