/*
 * Tests Main in its default, non-legacy mode: engine tabs in a pager, search by a typed URL,
 * settings in a sheet, going back, and menu actions. Each test builds a fresh Main. typeUrl()
 * drives the bottom navigation's open-link field, and results() builds the expected engine URL
 * from an engine id. Both helpers and IMAGE are package-visible, so LegacyTest and QRScanTest use
 * them as well.
 */
package raltalix.reversify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import raltalix.core.App;
import raltalix.core.MediaUtils;
import raltalix.core.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * A local address on port 9, used as text to search for; nothing in these tests serves it.
     */
    static final String IMAGE = "http://127.0.0.1:9/cat.png";
    private Main main;

    @Before
    public void start() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        Robo.idle();
    }

    private TabFragment tab(final int index) {
        // Reads tab fragments through the pager adapter, so a tab's url and view can be checked
        // directly.
        return (TabFragment) main.pagerAdapter.getItem(index);
    }

    static void typeUrl(final Main main, final String url) {
        main.bottomNavigation.setSelectedItemId(R.id.navigation_open_link);
        final EditText input = main.findViewById(R.id.edit_text_open_link);
        input.setText(url);
        // Sends IME_ACTION_GO as if the keyboard's Go key were pressed.
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Moves the looper clock forward, so delayed work posted by the search runs before the
        // caller checks.
        Robo.idleFor(500);
    }

    static String results(final int engine, final String image) throws Exception {
        return Prefs.buildUrl(URLEncoder.encode(image, "UTF-8"), engine);
    }

    @Test
    public void startShowsEngineTabsAndAsksForStorage() {
        assertEquals(SearchEngines.searchEngineIds.length, main.tabLayout.getTabCount());
        assertEquals("Yandex", main.tabLayout.getTabAt(1).getText());
        // At start, Main requests permissions with request code 404.
        assertEquals(404, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(App.legacyMode);
        assertTrue(main.findViewById(R.id.buttonCapture).isShown());
    }

    @Test
    public void searchByUrlLoadsTheEngineResultsInTheCurrentTabAndRemembersIt() throws Exception {
        typeUrl(main, IMAGE);
        final String google = results(25512, IMAGE);
        assertEquals("https://images.google.com/searchbyimage?image_url=http%3A%2F%2F127.0.0.1%3A9%2Fcat.png", google);
        assertEquals(google, tab(0).url);
        assertEquals(google, shadowOf((WebView) tab(0).getView()).getLastLoadedUrl());
        // The typed URL, not the engine URL, is stored as entry 0 of the history.
        assertEquals(IMAGE, App.helper.getEntries()[0].url);
    }

    @Test
    public void blankAndInvalidUrlsOnlyToast() {
        typeUrl(main, "   ");
        // Blank input toasts strings[14], and text that is not a URL toasts strings[43]. Neither
        // one loads a tab or stores history, so getEntries() stays null.
        assertEquals(MediaUtils.strings[14], ShadowToast.getTextOfLatestToast());
        typeUrl(main, "not a url");
        assertEquals(MediaUtils.strings[43], ShadowToast.getTextOfLatestToast());
        assertNull(tab(0).url);
        assertNull(App.helper.getEntries());
    }

    @Test
    public void yandexTakesTheImageUrlInPlaceOfItsPlaceholders() throws Exception {
        final String encoded = URLEncoder.encode(IMAGE, "UTF-8");
        assertEquals("https://yandex.com/images/touch/search?rpt=imageview&url=" + encoded + "&img_url=" + encoded, results(37441, IMAGE));
    }

    @Test
    public void selectingATabSearchesThatEngineAfterADelayAndReselectingReloads() throws Exception {
        typeUrl(main, IMAGE);
        main.tabLayout.getTabAt(2).select();
        // Selecting a tab does not search right away; the url is set only after the looper moves
        // on 100 ms.
        assertNull(tab(2).url);
        Robo.idleFor(100);
        assertEquals(results(27252, IMAGE), tab(2).url);
        final WebView page = (WebView) tab(2).getView();
        assertEquals(tab(2).url, shadowOf(page).getLastLoadedUrl());
        main.tabLayout.getTabAt(2).select();
        // Selecting the tab a second time reloads its page once instead of loading it again.
        assertEquals(1, shadowOf(page).getReloadInvocations());
    }

    @Test
    public void settingsReachTheCodeThatReadsThem() {
        Robo.menu(main, R.id.menuChangelog);
        final DialogInterface sheet = Robo.dialog();
        ((android.app.Dialog) sheet).findViewById(R.id.disable_auto_rotate).performClick();
        // The first switch in the sheet stores true under key strings[22], and the pager then
        // refuses touches.
        assertTrue(Prefs.preferences.getBoolean(MediaUtils.strings[22], false));
        assertFalse(main.viewPager.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0)));

        ((android.app.Dialog) sheet).findViewById(R.id.auto_rotate).performClick();
        // The second switch toasts strings[46], and a Main built afterwards runs in legacy mode
        // with one child in webContainer per engine.
        assertEquals(MediaUtils.strings[46], ShadowToast.getTextOfLatestToast());
        final Main legacy = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(App.legacyMode);
        assertEquals(SearchEngines.searchEngineIds.length, legacy.webContainer.getChildCount());
        assertTrue(legacy.webView.isShown());
        // the first start turns desktop mode on, and the legacy page reads it
        assertEquals(MediaUtils.userAgent, legacy.webView.getSettings().getUserAgentString());
    }

    @Test
    public void backClosesThePanelThenAsksBeforeLeaving() {
        main.onBackPressed();
        Robo.idleFor(500);
        // The first back press does not finish Main; the second shows an exit dialog, and only its
        // positive button finishes Main.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        final AlertDialog exit = (AlertDialog) Robo.dialog();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void openInExternalBrowserSendsTheCurrentTabUrl() throws Exception {
        shadowOf(main).clearNextStartedActivities();
        Robo.menu(main, R.id.menuOpenExternal);
        // Before any search there is no current URL, so the menu item starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        typeUrl(main, IMAGE);
        Robo.menu(main, R.id.menuOpenExternal);
        final Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(results(25512, IMAGE), view.getDataString());
    }

    @Test
    public void aboutSheetShowsItsTitle() {
        Robo.menu(main, R.id.menu_about);
        assertEquals("About Reversify [PRO]", ((TextView) Robo.dialog().findViewById(android.R.id.title)).getText().toString());
    }
}
