package raltalix.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.CompoundButton;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import filepicker.FolderPicker;
import raltalix.reversify.Main;
import raltalix.reversify.R;
import raltalix.reversify.SearchEngines;
import raltalix.reversify.TabFragment;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The app's settings, kept in one SharedPreferences, and the helpers built on them. A setting
 * shown as a view is kept under the key its readers use.
 */
public final class Prefs
{
    public static SharedPreferences preferences;

    public static void init(final App app) {
        preferences = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private static String key(@IdRes final int viewId) {
        if (viewId == R.id.auto_rotate) return "legacy";
        if (viewId == R.id.disable_auto_rotate) return MediaUtils.strings[22];
        if (viewId == R.id.prefToDesktop || viewId == R.id.pref_desktop_mode) return "desktop";
        return Integer.toString(viewId);
    }

    public static void setChecked(@IdRes final int viewId, final boolean checked) {
        preferences.edit().putBoolean(key(viewId), checked).apply();
    }

    public static boolean isPrefEnabled(@IdRes final int viewId) {
        return preferences.getBoolean(key(viewId), false);
    }

    public static void restoreState(final CompoundButton button) {
        button.setChecked(isPrefEnabled(button.getId()));
    }

    /**
     * True when there is no connected network.
     */
    public static boolean isOffline() {
        final NetworkInfo info = App.connectivityManager == null ? null : App.connectivityManager.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }

    public static String formatSize(final long size) {
        if (size < 1024) return size + " B";
        final int unit = (int) (Math.log(size) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", size / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    /**
     * The engine's search URL for an encoded image URL: in place of each ":url:" placeholder, or
     * appended.
     */
    public static String buildUrl(final String query, final int engineId) {
        final String url = SearchEngines.searchEngineUrls.get(engineId);
        return url.contains(":url:") ? url.replace(":url:", query) : url + query;
    }

    public static ArrayList<TabFragment> loadFragments(final Main main) {
        final ArrayList<TabFragment> fragments = new ArrayList<>();
        for (final int engineId : SearchEngines.searchEngineIds)
            fragments.add(TabFragment.newInstance(engineId));
        return fragments;
    }

    public static void styleTabs(final TabLayout tabLayout) {
        for (int i = 0; i < tabLayout.getTabCount() && i < SearchEngines.searchEngineIds.length; i++)
            tabLayout.getTabAt(i).setIcon(SearchEngines.searchEngineIcons[i]).setText(SearchEngines.searchEngineNames[i]);
    }

    /**
     * Asks for a folder, then saves the image there: a data:image URL is decoded from base64, any
     * other URL is fetched.
     */
    public static void download(final String url) {
        final Activity activity = MediaUtils.activityProvider.get();
        new FolderPicker(activity, null, folder -> {
            final boolean isBase64 = url.startsWith("data:image");
            final String name = isBase64
                    ? "image_" + System.currentTimeMillis() + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(url.substring(5, url.indexOf(';')))
                    : URLUtil.guessFileName(url, null, null);
            new ImageDownloadTask(isBase64, url, new File(folder, name)).execute();
        }).show();
    }

    /**
     * The primary storage root, or the SD card's root when asked for and present.
     */
    public static String getStorageRoot(final Activity activity, final boolean primary) {
        if (!primary) {
            final File[] dirs = ContextCompat.getExternalFilesDirs(activity, null);
            if (dirs.length > 1 && dirs[1] != null) {
                final String path = dirs[1].getAbsolutePath();
                final int end = path.indexOf("/Android/");
                if (end > 0) return path.substring(0, end);
            }
        }
        return MediaUtils.sdcardDir.getAbsolutePath();
    }

    /**
     * The upload's keys, or null when the key check refuses.
     */
    @Nullable
    public static String[] getKeys() {
        return Nux.getSignatures();
    }
}
