/*
 * Drives Main under Robolectric through three flows: choosing media once storage permission is
 * granted, handling shares that arrive as launch intents, and the list of recent searches. Each
 * test calls start(), or assigns main itself, before using started(), asked() or choose(), because
 * those helpers read the main field. The tests then click views or call onRequestPermissionsResult
 * and onActivityResult directly, and read back what Main asked for or started. An expected start
 * is written as "requestCode className" so that one assertEquals checks both the code and the
 * target.
 */
package raltalix.reversify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import raltalix.core.App;
import raltalix.core.MediaUtils;
import raltalix.core.RecentAdapter;
import raltalix.photocropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Picking media (job 2), sharing into the app (job 6) and the recent searches (job 9). */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private static final Uri IMAGE = Uri.parse("file:///sdcard/cat.png"), VIDEO = Uri.parse("file:///sdcard/cat.mp4");
    /**
     * Same format that started() builds: request code, a space, then the class name.
     */
    private static final String CROP = "203 " + CropImageActivity.class.getName(), VIDEZINE = "499 " + Videzine.class.getName();
    /**
     * In the grant arrays below, 0 and -1 are PackageManager.PERMISSION_GRANTED and
     * PERMISSION_DENIED, and only the first entry of PERMS gets a result.
     */
    private static final String[] PERMS = MediaUtils.storagePermissions;
    private Main main;
    private ActivityController<Main> controller;

    private void start(final Intent intent) {
        // setup() takes the activity through create, start and resume; the controller is kept so a
        // test can recreate the activity later.
        main = (controller = Robolectric.buildActivity(Main.class, intent).setup()).get();
        Robo.idle();
    }

    /** The next activity started for a result: request code, then class or chosen type. */
    private String started() {
        // Robolectric pops this entry from a queue, so each call returns the next start and null
        // once the queue is empty.
        final IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        final Intent in = next.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return next.requestCode + " " + (in != null ? in.getAction() + " " + in.getType() : next.intent.getComponent().getClassName());
    }

    private int asked() {
        // Returns the newest request, so with no new request it repeats the previous code; the
        // permission test depends on this.
        return shadowOf(main).getLastRequestedPermission().requestCode;
    }

    private void choose(final int item) {
        final AlertDialog picker = (AlertDialog) Robo.dialog();
        assertEquals("Select a method", ((TextView) picker.findViewById(R.id.alertTitle)).getText().toString());
        final ListAdapter list = picker.getListView().getAdapter();
        assertEquals("Image Video", list.getItem(0) + " " + list.getItem(1));
        // Position 0 is Image and position 1 is Video, as the assertion above checks.
        shadowOf(picker.getListView()).performItemClick(item);
    }

    @Test
    public void captureAsksForStorageThenPicksAnImageToCrop() {
        start(null);
        main.findViewById(R.id.buttonCapture).performClick();
        assertEquals(250, asked());
        main.onRequestPermissionsResult(250, PERMS, new int[]{0});
        choose(0);
        assertEquals("100 " + Intent.ACTION_GET_CONTENT + " image/*", started());
        // -1 is Activity.RESULT_OK.
        main.onActivityResult(100, -1, new Intent().setData(IMAGE));
        assertEquals(CROP, started());
    }

    @Test
    public void fabAndLongPressAskToo_aDenialAsksAgainUntilDeniedForGood_aGrantedPermissionOpensThePicker() {
        start(null);
        main.findViewById(R.id.fab).performLongClick();
        assertEquals(250, asked());
        // While Robo reports that the permission may be asked again, a denied answer makes Main
        // request it once more, this time with code 404.
        Robo.mayAskAgain(PERMS[0], true);
        main.onRequestPermissionsResult(404, PERMS, new int[]{-1});
        assertEquals(404, asked());
        main.findViewById(R.id.fab).performClick();
        assertEquals(250, asked());
        main.onRequestPermissionsResult(404, PERMS, new int[]{-1});
        main.onRequestPermissionsResult(250, PERMS, new int[]{-1});
        assertEquals(250, asked());
        // Denials never open the picker dialog.
        assertNull(Robo.dialog());
        // Once the permission can no longer be asked, the next denial makes no new request, so
        // asked() still shows the earlier 250.
        Robo.mayAskAgain(PERMS[0], false);
        main.onRequestPermissionsResult(404, PERMS, new int[]{-1});
        assertEquals(250, asked());

        // Granting through the application shadow lets the fab skip the request and go straight to
        // the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        main.findViewById(R.id.fab).performClick();
        choose(1);
        assertEquals("101 " + Intent.ACTION_GET_CONTENT + " video/*", started());
        main.onActivityResult(101, -1, new Intent().setData(VIDEO));
        assertEquals(VIDEZINE, started());
    }

    @Test
    public void aSharedImageOpensTheCropScreenAfter200Ms() {
        ShadowChoreographer.setPaused(true); // else the panel's animation frames run the clock on
        // Only create() runs, not resume. Main handles the share after a 200 ms delay, so nothing
        // has started at 150 ms and the crop screen starts after 50 ms more.
        main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, IMAGE)).create().get();
        Robo.idleFor(150);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        Robo.idleFor(50);
        assertEquals(CROP, started());
    }

    private static Intent several(final Uri... uris) {
        // Wraps the URIs as a SEND_MULTIPLE stream list with the wildcard type.
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Parcelable>(Arrays.asList(uris)));
    }

    @Test
    public void aVideoTextOneItemListOrScreenshotIsASingleShare() {
        start(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, VIDEO));
        Robo.idleFor(200);
        assertEquals(VIDEZINE, started());
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, MainTest.IMAGE));
        assertEquals(MainTest.IMAGE, ((TextView) main.findViewById(R.id.edit_text_open_link)).getText().toString());
        // A one-item list is handled like a single share.
        start(several(VIDEO));
        Robo.idleFor(200);
        assertEquals(VIDEZINE, started());
        start(new Intent(MediaUtils.strings[5]).putExtra(Intent.EXTRA_STREAM, IMAGE));
        Robo.idleFor(200);
        assertEquals(CROP, started());
        main = controller.recreate().get(); // as on a rotation: only asks, the share is not handled again
        Robo.idleFor(200);
        // Drains every start queued since the recreate. Each must carry 404, so the crop's 203 is
        // not started a second time.
        for (IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; )
            assertEquals(404, next.requestCode);
    }

    @Test
    public void severalItemsOfferTheImagesAndVideosInAGrid() throws Exception {
        // A multiple share with no stream list gives only a toast.
        start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*"));
        assertEquals(MediaUtils.strings[6], ShadowToast.getTextOfLatestToast());
        // The .txt entry is dropped, which leaves the image and the video, hence the 2 items
        // counted below.
        start(several(IMAGE, Uri.parse("file:///sdcard/a.txt"), VIDEO));
        // Asserting the result makes a dialog that never appears fail here, not with a null below.
        assertTrue(Robo.waitFor(() -> Robo.dialog() != null));
        final RecyclerView grid = (RecyclerView) ((ViewGroup) Robo.dialog().findViewById(R.id.custom)).getChildAt(0);
        // Idling lets the RecyclerView lay out; before that, findViewHolderForAdapterPosition
        // gives null.
        Robo.idle();
        assertEquals(2, grid.getAdapter().getItemCount());
        // Position 1 is the video, so Videzine starts and the dialog is dismissed.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(VIDEZINE, started());
        assertFalse(Robo.dialog().isShowing());
    }

    private RecyclerView recent() {
        // Idled on every read so rows changed by the last action are bound before their holders
        // are looked up.
        Robo.idle();
        return main.findViewById(R.id.recent_list);
    }

    private String url(final int row) {
        // Each row's view carries its RecentItem as the tag.
        return ((RecentAdapter.RecentItem) recent().findViewHolderForAdapterPosition(row).itemView.getTag()).url;
    }

    @Test
    public void aSearchTopsTheRecentList_aTapSearchesAgain_aSwipeDeletes() throws Exception {
        final String dog = "http://127.0.0.1:9/dog.png";
        start(null);
        MainTest.typeUrl(main, MainTest.IMAGE);
        MainTest.typeUrl(main, dog);
        assertEquals(2, recent().getAdapter().getItemCount());
        // The newest search sits at row 0.
        assertEquals(dog, url(0));
        final RecyclerView.ViewHolder row = recent().findViewHolderForAdapterPosition(1);
        assertEquals("Searched few seconds ago", ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());

        row.itemView.performClick();
        Robo.idleFor(500);
        // The first tab must load the results URL that MainTest.results builds for the tapped
        // link, and that link moves back to the top.
        assertEquals(MainTest.results(25512, MainTest.IMAGE), ((TabFragment) main.pagerAdapter.getItem(0)).url);
        assertEquals(MainTest.IMAGE, url(0));

        // Calls onSwiped directly rather than performing a gesture; 4 is ItemTouchHelper.LEFT.
        new RecentAdapter.SwipeCallback((RecentAdapter) recent().getAdapter()).onSwiped(recent().findViewHolderForAdapterPosition(0), 4);
        assertEquals(1, recent().getAdapter().getItemCount());
        assertEquals(dog, url(0));
    }

    @Test
    public void theDrawerKeepsTheNewest15() {
        start(null);
        // Seventeen items with times 1000 to 1016, so 16.png is the newest and 0.png and 1.png
        // fall outside the 15 kept.
        for (int i = 0; i < 17; i++)
            App.helper.insert(new RecentAdapter.RecentItem("http://127.0.0.1:9/" + i + ".png", 1000 + i));
        // Toggling the drawer open makes the list reload from the helper.
        App.helper.listener.onToggled(true);
        assertEquals(15, recent().getAdapter().getItemCount());
        assertEquals("http://127.0.0.1:9/16.png", url(0));
    }
}
