/*
 * Static setup helpers for the Main activity. They wire the tab pager and its delayed search
 * reload, build the web search screen with its engine strip, web settings and link context menu,
 * and run the upload flow that lets the user pick an image size before the file is resized and
 * sent. All state lives in fields of the passed Main, which each helper reads and assigns. Both
 * init methods end by setting up the bottom navigation and the fab click handler, so either one
 * prepares those views. showSizeDialog leads to uploadImage, which needs main.filePath and
 * main.progressDialog to be set beforehand.
 */
package raltalix.reversify;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.TooltipCompat;

import raltalix.core.App;
import raltalix.core.ImageUploader;
import raltalix.core.ItemsPagerAdapter;
import raltalix.core.MediaUtils;
import raltalix.core.Prefs;
import raltalix.core.ResizedImage;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.net.URLEncoder;

import static raltalix.core.MediaUtils.strings;

final class MainSetup {
    static void initViewPager(@NonNull final Main main) {
        // Keeps up to two pages on each side of the current one alive, so neighbouring tab
        // fragments are not recreated on every swipe.
        main.viewPager.setOffscreenPageLimit(2);
        // Swiping between pages is enabled only while the boolean preference keyed by strings[22]
        // is false, which is also its default.
        main.viewPager.setPagingEnabled(!Prefs.preferences.getBoolean(MediaUtils.strings[22], false));
        main.pagerAdapter = new ItemsPagerAdapter(main.fragmentManager, Prefs.loadFragments(main));
        main.viewPager.setAdapter(main.pagerAdapter);
        main.tabLayout.setupWithViewPager(main.viewPager);
        Prefs.styleTabs(main.tabLayout);
        main.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                // A new Handler is created for each selection, and the reload runs 100 ms later.
                // At that point the guards on viewPager, pagerAdapter and a non-blank searchQuery
                // are checked again, so a cleared query or a dropped adapter skips the reload.
                final Handler handler = new Handler();
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // The pager item at the tab's position must be a TabFragment, otherwise
                        // the cast throws.
                        if (main.viewPager != null && main.pagerAdapter != null && !MediaUtils.isBlank(main.searchQuery)) {
                            ((TabFragment)main.pagerAdapter.getItem(tab.getPosition())).loadSearch(main.searchQuery, false, false);
                        }
                        handler.removeCallbacks(this);
                    }
                };
                handler.postDelayed(r, 100);
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
                // Reselecting the current tab reloads at once and passes true for both flags,
                // whereas a new selection passes false for both.
                if (main.viewPager != null && main.pagerAdapter != null && !MediaUtils.isBlank(main.searchQuery)) {
                    ((TabFragment)main.pagerAdapter.getItem(tab.getPosition())).loadSearch(main.searchQuery, true, true);
                }
            }
        });
        setupBottomNav(main);
        main.fab.setOnClickListener(main);
    }

    @SuppressLint("SetJavaScriptEnabled")
    static void initWebView(@NonNull final Main main) {
        final String title = main.getString(R.string.reverse_image_search);
        // The suffix is added only in legacy mode and only when the localized title starts with
        // 'R'.
        main.setTitle(App.legacyMode && title.charAt(0) == 'R' ? title + " [Legacy]" : title);

        // Views are looked up only when they are not already set, so repeated calls keep the
        // existing references.
        if (main.webView == null)
            main.webView = main.findViewById(R.id.webView);
        if (main.webContainer == null)
            main.webContainer = main.findViewById(R.id.container);

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Object tag = view.getTag();
                // Only rows tagged with an Integer engine id react. The highlight moves from the
                // previous row to the clicked one, and the current query is searched again with
                // the chosen engine.
                if (tag instanceof Integer) {
                    if (main.selectedEngineView != null) {
                        main.selectedEngineView.setBackground(null);
                    }
                    main.selectedEngineView = view;
                    view.setBackgroundColor(main.accentColor);
                    main.searchEngineId = (int) tag;
                    main.search(main.searchQuery);
                }
            }
        };
        // A width of 0 with a weight of 1 shares the container width equally among all engine
        // rows.
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // SearchEngines.searchEngineIds, searchEngineIcons and searchEngineNames are parallel arrays read with the same index, so
        // icons and names need at least as many entries as ids.
        for (int i = 0; i < SearchEngines.searchEngineIds.length; i++) {
            final ViewGroup engineRow = (ViewGroup) Main.layoutInflater.inflate(R.layout.web_view_search_engines, main.webContainer, false);
            ((AppCompatImageView) engineRow.getChildAt(0)).setImageResource(SearchEngines.searchEngineIcons[i]);
            engineRow.setTag(SearchEngines.searchEngineIds[i]);
            engineRow.setOnClickListener(clickListener);
            TooltipCompat.setTooltipText(engineRow, SearchEngines.searchEngineNames[i]);
            main.webContainer.addView(engineRow, lp);
        }
        // On first setup the first row is highlighted. This requires at least one engine id,
        // otherwise getChildAt(0) returns null and setBackgroundColor throws.
        if (main.selectedEngineView == null) {
            main.selectedEngineView = main.webContainer.getChildAt(0);
            main.selectedEngineView.setBackgroundColor(main.accentColor);
        }
        main.webView.setWebViewClient(new WebViewClient());
        main.webView.setWebChromeClient(new WebChromeClient() {
            @Nullable
            @Override
            public Bitmap getDefaultVideoPoster() {
                // When the WebView supplies no default video poster, the ic_reversify drawable is
                // decoded and used instead.
                Bitmap bitmap = super.getDefaultVideoPoster();
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(main.resources, R.drawable.ic_reversify);
                }
                return bitmap;
            }

            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                // Page load progress, a value from 0 to 100, is forwarded to main.onProgress.
                main.onProgress(newProgress);
            }
        });

        final WebSettings webSettings = main.webView.getSettings();
        final String desktopUa = Prefs.isPrefEnabled(R.id.pref_desktop_mode) ? MediaUtils.userAgent : Main.userAgent;
        webSettings.setUserAgentString(desktopUa);
        // JavaScript and DOM storage are on for the search pages. Overview mode with a wide
        // viewport fits desktop-width pages to the screen, and pinch zoom works without on-screen
        // zoom buttons.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Mixed-content modes exist from API 21; compatibility mode lets a secure page load some
        // insecure content, such as images.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        main.menuClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // With a blank linkUrl, every menu item is consumed without any action, because
                // the final return is true.
                if (!MediaUtils.isBlank(main.linkUrl)) {
                    switch(item.getItemId()) {
                        case 292470: // search by image
                            final String query = main.linkUrl;
                            main.searchQuery = query;
                            if (main.webView != null) {
                                String desiredQuery;
                                try {
                                    // URL-encodes the link so it can be used as a query parameter.
                                    // If encoding throws, the manual replacements cover only
                                    // whitespace and the #, @ and & characters.
                                    desiredQuery = URLEncoder.encode(query, "UTF-8");
                                } catch (final Exception e) {
                                    desiredQuery = query.replaceAll("\\s", "+")
                                            .replaceAll(" ", "+")
                                            .replace("#", "%23")
                                            .replace("@", "%40")
                                            .replace("&", "%26");
                                }
                                // Prefs.buildUrl pairs the encoded query with the currently
                                // selected engine id. searchQuery is updated even when webView is
                                // null, but the load and ShibaUtils.addToRecent run only when it
                                // exists.
                                final String url = Prefs.buildUrl(desiredQuery, main.searchEngineId);
                                main.webView.loadUrl(url);
                                ShibaUtils.addToRecent(main);
                            }
                            return true;
                        case 292471: // view image
                            main.startActivity(new Intent(main, ImageViewerActivity.class).putExtra("url", main.linkUrl));
                            return true;
                        case 292472: // download
                            // Inline data:image URLs are downloaded directly, and other URLs only
                            // when MediaUtils.isReachableUrl accepts them; anything else shows the
                            // strings[36] toast.
                            if ((!MediaUtils.isBlank(main.linkUrl) && main.linkUrl.startsWith("data:image")) ||
                                    MediaUtils.isReachableUrl(main.linkUrl)) {
                                Prefs.download(main.linkUrl);
                            } else {
                                Toast.makeText(main, strings[36], Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        case 292473: // open link
                            // data: URIs are not handed to an ACTION_VIEW intent; a toast is shown
                            // instead.
                            if (main.linkUrl != null && main.linkUrl.startsWith("data:")) {
                                Toast.makeText(main, strings[37], Toast.LENGTH_SHORT).show();
                            } else {
                                main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(main.linkUrl)));
                            }
                            return true;
                        case 292474: // share
                            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            // Add data to the intent, the receiving app will decide what to do with it.
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, main.webView.getTitle());
                            shareIntent.putExtra(Intent.EXTRA_TEXT, main.linkUrl);
                            // The chooser lets the user pick the receiving app each time instead
                            // of using a default app.
                            main.startActivity(Intent.createChooser(shareIntent, "Share via"));
                            return true;
                        case 292475: // copy to clipboard
                            // When the clipboard manager is unavailable, nothing is copied, but
                            // the item still counts as handled.
                            if (Main.clipboardManager != null) {
                                Main.clipboardManager.setPrimaryClip(ClipData.newPlainText("Reversify", main.linkUrl));
                            }
                            return true;
                        default:
                            return false;
                    }
                }
                return true;
            }
        };
        // After this call, long presses on the WebView open the activity's context menu.
        main.registerForContextMenu(main.webView);

        setupBottomNav(main);
        main.fab.setOnClickListener(main);
    }

    private static void setupBottomNav(@NonNull final Main main) {
        // Scales the fab to 1.3 times with zero duration, so the size applies at once without a
        // visible animation.
        main.fab.animate().scaleY(1.3f).scaleX(1.3f).setDuration(0L).start();
        // The listener is set before the selection so that the programmatic choice of menu_search
        // is also delivered to main.
        main.bottomNavigation.setOnNavigationItemSelectedListener(main);
        main.bottomNavigation.setSelectedItemId(R.id.menu_search);
    }

    static void showSizeDialog(@NonNull final Main main) {
        // getImageSize yields width and height, with -1 marking a side that could not be read. In
        // that case the dialog is skipped, a long toast is shown, and the upload is attempted with
        // -1 for both sides.
        final int[] size = MediaUtils.getImageSize(main.filePath);

        if (size[0] != -1 && size[1] != -1) {
            // Rows 0 and 1 both show the full size, and rows 2 to 8 scale both sides from 80% down
            // to 20%, truncated to int; for a 1000x800 image, the 50% row shows 500x400.
            final String[] items = new String[]{
                    strings[24] + size[0] + strings[34] + size[1] + strings[33],
                    strings[25] + size[0] + strings[34] + size[1] + strings[33],
                    strings[26] + (int) (size[0] * 0.8f) + strings[34] + (int) (size[1] * 0.8f) + strings[33],
                    strings[27] + (int) (size[0] * 0.7f) + strings[34] + (int) (size[1] * 0.7f) + strings[33],
                    strings[28] + (int) (size[0] * 0.6f) + strings[34] + (int) (size[1] * 0.6f) + strings[33],
                    strings[29] + (int) (size[0] * 0.5f) + strings[34] + (int) (size[1] * 0.5f) + strings[33],
                    strings[30] + (int) (size[0] * 0.4f) + strings[34] + (int) (size[1] * 0.4f) + strings[33],
                    strings[31] + (int) (size[0] * 0.3f) + strings[34] + (int) (size[1] * 0.3f) + strings[33],
                    strings[32] + (int) (size[0] * 0.2f) + strings[34] + (int) (size[1] * 0.2f) + strings[33]
            };
            main.sizeAdapter = new ArrayAdapter<>(main, R.layout.simple_selectable_list_item_1, R.id.text_view, items);
            // The builder, with its title and dismiss button, is created once and reused; only the
            // adapter is replaced on later calls.
            if (main.dialogBuilder == null) {
                main.dialogBuilder = new AlertDialog.Builder(main)
                        .setTitle(strings[35])
                        .setNegativeButton(strings[9],
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, final int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
            }
            main.dialogBuilder.setAdapter(main.sizeAdapter,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int i) {
                            final String selectedItem = main.sizeAdapter.getItem(i);
                            // Row 0 uploads with -1 for both sides. Any other row is parsed back
                            // from its label: width comes from between the first '[' and the first
                            // 'x', and height from after that 'x' up to the first ']'. The labels
                            // must keep that layout or parseInt throws.
                            if (i != 0 && selectedItem != null) {
                                final int start = selectedItem.indexOf('[') + 1;
                                final int end = selectedItem.indexOf(']');
                                final int x = selectedItem.indexOf('x');
                                final int w = Integer.parseInt(selectedItem.substring(start, x));
                                final int h = Integer.parseInt(selectedItem.substring(x + 1, end));
                                uploadImage(main, w, h);
                                return;
                            }
                            uploadImage(main, -1, -1);
                        }
                    });
            main.dialogBuilder.show();
        } else {
            Toast.makeText(main, strings[23], Toast.LENGTH_LONG).show();
            uploadImage(main, -1, -1);
        }
    }

    private static void uploadImage(@NonNull final Main main, final int w, final int h) {
        // Without a connection, a request only shows a toast.
        if (!Prefs.isOffline()) {
            try {
                // createResizedImage receives height first and width second, and -1 for both comes
                // from the first row or from an unreadable size.
                final ResizedImage resizedImage = MediaUtils.createResizedImage(h, w, new File(main.filePath), main);
                // The upload starts only for a result of at least 2 bytes that has both a listener
                // and a file. The progress message starts at 0 before ImageUploader.execute is
                // called.
                if (resizedImage != null && resizedImage.size >= 2L && resizedImage.listener != null && resizedImage.file != null) {
                    main.progressDialog.setMessage(strings[11] + Prefs.formatSize(resizedImage.size) + strings[12] + 0 + strings[13]);
                    main.progressDialog.show();
                    new ImageUploader(resizedImage).execute();
                } else {
                    Toast.makeText(main, strings[7], Toast.LENGTH_SHORT).show();
                }
            } catch (final Exception e) {
                Toast.makeText(main, strings[7] + strings[12] + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(main, strings[16], Toast.LENGTH_SHORT).show();
        }
    }
}
