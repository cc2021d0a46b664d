/*
 * Tests Main in legacy mode, turned on through the "legacy" preference before each Main is built.
 * In that mode a single WebView loads the results, a row of views in webContainer picks the
 * engine, and a progress bar follows page loading. pressImage() gives the WebView's shadow an
 * image hit-test result and asks Main to build its context menu. The tests then fire menu items by
 * id and check the loaded URL, the started intents, the clipboard and the toasts. Expected URLs
 * come from MainTest.results.
 */
package raltalix.reversify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static raltalix.core.MediaUtils.strings;
import static raltalix.reversify.MainTest.IMAGE;
import static raltalix.reversify.MainTest.results;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import raltalix.core.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Legacy mode: the engine row, page progress and the WebView's context menu (job 10). */
@RunWith(RobolectricTestRunner.class)
public class LegacyTest {
    private Main main;

    @Before
    public void start() {
        // commit() writes the flag synchronously, before Main is created and reads it.
        Prefs.preferences.edit().putBoolean("legacy", true).commit();
        main = Robolectric.buildActivity(Main.class).setup().get();
        Robo.idle();
    }

    /** A long press on an image in the page: the context menu Main builds for it. */
    private ContextMenuBuilder pressImage(final String url) {
        shadowOf(main.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        final ContextMenuBuilder menu = new ContextMenuBuilder(main);
        // The menu info passed is null; the image URL reaches Main only through the hit-test
        // result.
        main.onCreateContextMenu(menu, main.webView, null);
        return menu;
    }

    @Test
    public void theEngineRowSearchesTheQueryWithThePickedEngine() throws Exception {
        MainTest.typeUrl(main, IMAGE);
        // Engine 25512 builds the Google search-by-image URL that MainTest checks.
        assertEquals(results(25512, IMAGE), shadowOf(main.webView).getLastLoadedUrl());
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.qr_scan_item).isVisible());
        // The second child of the engine row searches the same image with engine 37441, which
        // builds the Yandex URL form.
        main.webContainer.getChildAt(1).performClick();
        assertEquals(results(37441, IMAGE), shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void pageProgressShowsTheBarUntilDone() {
        final View bar = main.findViewById(R.id.indeterminateBar);
        // Any progress below 100 shows the bar, and 100 hides it.
        shadowOf(main.webView).getWebChromeClient().onProgressChanged(main.webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(main.webView).getWebChromeClient().onProgressChanged(main.webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void theImageMenuSearchesViewsOpensCopiesAndShares() throws Exception {
        // Drops activities started earlier, so each getNextStartedActivity below returns the
        // intent from the menu action just fired.
        shadowOf(main).clearNextStartedActivities();
        ContextMenuBuilder menu = pressImage(IMAGE);
        String titles = "";
        for (int i = 0; i < menu.size(); i++) titles += menu.getItem(i).getTitle() + "|";
        // Titles are joined with "|" so that both which items appear and their order are checked
        // at once.
        assertEquals("Search image|View image|Save image|Open link in external browser|Copy link|Share link|", titles);
        menu.performIdentifierAction(292470, 0);
        assertEquals(results(25512, IMAGE), shadowOf(main.webView).getLastLoadedUrl());
        menu.performIdentifierAction(292471, 0);
        final Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(IMAGE, view.getStringExtra("url"));
        menu.performIdentifierAction(292473, 0);
        // filterEquals compares the action and the data URI, not the extras.
        assertTrue(new Intent(Intent.ACTION_VIEW, Uri.parse(IMAGE)).filterEquals(shadowOf(main).getNextStartedActivity()));
        menu.performIdentifierAction(292475, 0);
        assertEquals(IMAGE, Main.clipboardManager.getPrimaryClip().getItemAt(0).getText());
        menu.performIdentifierAction(292474, 0);
        final Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a share intent whose text is the image URL.
        assertEquals(IMAGE, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // For a data URL, the menu has no search item, and "open external" toasts instead of
        // starting anything.
        menu = pressImage("data:image/png;base64,iVBORw0KGgo=");
        assertNull(menu.findItem(292470));
        menu.performIdentifierAction(292473, 0);
        assertEquals(strings[37], ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
