/*
 * Runs the main screen. The content area is either a single WebView, in legacy mode as read from
 * preferences at creation, or a pager of TabFragment tabs. A bottom panel slides open either to
 * pick and crop media or to enter a URL. Shared intents, picker and crop results, and upload
 * callbacks all lead into setFile, handleUri or search. Those decide between cropping, the video
 * player, and loading a URL in whichever content area is active. switchPanel and resetBottomPanel
 * swap the panel view in place, and animatePanel drives its height through onAnimationUpdate,
 * guarded by the static panelAnimating flag. onCreate finishes its view lookups and measuring
 * before handleIntent runs, and several system services and sizes are kept in public static
 * fields.
 */
package raltalix.reversify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import raltalix.core.ActivityProvider;
import raltalix.core.AboutDialogFragment;
import raltalix.core.App;
import raltalix.core.BottomFloatBehavior;
import raltalix.core.BuildInfo;
import raltalix.core.ContextListener;
import raltalix.core.DownloadListener;
import raltalix.core.ExitDialog;
import raltalix.core.GridSpacingDecoration;
import raltalix.core.ItemsPagerAdapter;
import raltalix.core.MediaAdapter;
import raltalix.core.MediaUtils;
import raltalix.core.NonViewPager;
import raltalix.core.Prefs;
import raltalix.core.Searchable;
import raltalix.core.SettingsSheet;
import raltalix.core.WindowInsets;
import raltalix.photocropper.CropImage;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;

import static raltalix.core.MediaUtils.isBlank;
import static raltalix.core.MediaUtils.isImageUri;
import static raltalix.core.MediaUtils.isReachableUrl;
import static raltalix.core.MediaUtils.storagePermissions;
import static raltalix.core.MediaUtils.strings;

/**
 * Implements every callback interface itself, so this one instance is handed over as the listener
 * in each case. For ActivityProvider, both get() and getActivity() return this instance.
 */
public final class Main extends AppCompatActivity
    implements DownloadListener,
               Searchable,
               View.OnClickListener,
               TextView.OnEditorActionListener,
               ValueAnimator.AnimatorUpdateListener,
               MenuItem.OnMenuItemClickListener,
               BottomNavigationView.OnNavigationItemSelectedListener,
               ActivityProvider<Activity> {
    static {
        // Lets AppCompat inflate vector drawables referenced from resources on older platform
        // versions. It runs once when the class loads, before any instance exists.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    FragmentManager                       fragmentManager;
    /**
     * clipboardManager, alarmManager and layoutInflater are filled from getSystemService in
     * onCreate. Because they are static, each created instance overwrites them.
     */
    public static  ClipboardManager                      clipboardManager;
    public static  AlarmManager                          alarmManager;
    public static  String                                userAgent;
    private        ValueAnimator                         panelAnimator;
    /**
     * Static guard read by animatePanel: while it is true, no new panel animation starts.
     * switchPanel sets it after opening, and search, onBackPressed and the process button clear it
     * just before closing. So picking another navigation item while a panel is open swaps the
     * content without animating.
     */
    private static boolean                               panelAnimating   = false;
    /**
     * Full open height of the bottom panel in pixels, with -1 meaning not yet measured. onCreate
     * measures it only while it is negative, so as a static it keeps the first value across
     * recreated instances.
     */
    public static  int                                   bottomPanelHeight = -1;
    private        View                                  bottomPanel;
    private        AppCompatTextView                     previewText;
    private        AppCompatImageView                    previewImage;
    private        AppCompatEditText                     urlInput;
    AlertDialog.Builder                   dialogBuilder;
    private        AlertDialog                           dialog;
    private        String                                fileName;
    ItemsPagerAdapter                      pagerAdapter;
    ArrayAdapter<String>                             sizeAdapter;
    private        ContentResolver                       contentResolver;
    private        WindowInsets                          windowInsets;
    private        ProgressBar                           progressBar;
    Resources                             resources;
    public static  LayoutInflater                        layoutInflater;

    /**
     * Index 0 holds the top inset and index 1 the bottom inset used as padding. Both stay 0 unless
     * configureWindow turned on translucent bars.
     */
    private final  int[]                                 contentPadding       = {0, 0};
    int                                   accentColor;
    public static Intent screenshotServiceIntent;

    BottomNavigationView                                 bottomNavigation;
    TabLayout                                            tabLayout;
    View                                                 selectedEngineView;
    WebView                                              webView;
    LinearLayout                                         webContainer;
    FloatingActionButton                                 fab;
    String                                               linkUrl;
    MenuItem.OnMenuItemClickListener                     menuClickListener;
    AlertDialog                                         progressDialog;
    int                                                  panelLayoutId;
    /**
     * Passed along with the encoded query to Prefs.buildUrl in a legacy-mode search.
     */
    int                                                  searchEngineId       = 25512;
    /**
     * switchPanel also copies this into the URL panel's input when it is not blank. So values
     * stored here by onError, onUploadComplete or a shared text show up there.
     */
    String                                               searchQuery          = strings[0];
    NonViewPager                                         viewPager;
    String                                               filePath;
    /**
     * Holds the ShibaUtils::ignoreValue method reference; onCreate hands this activity to it
     * through onContextReady.
     */
    private final   ContextListener                      menuHelper           = ShibaUtils::ignoreValue;
    /**
     * Set only by configureWindow. When it is true, windowInsets is non-null and onCreate applies
     * the insets.
     */
    private         boolean                              translucentStatus    = false;

    /**
     * Runs only when no animation is flagged and the panel's layout height is positive, so a
     * WRAP_CONTENT or MATCH_PARENT height (both negative) skips it. Any earlier animator is
     * cancelled first. Opening animates the height from 0 to bottomPanelHeight over 400 ms, and
     * closing does the reverse.
     */
    private void animatePanel(final boolean open) {
        if (!panelAnimating && bottomPanel.getLayoutParams().height > 0) {
            if (panelAnimator != null) {
                panelAnimator.cancel();
                panelAnimator = null;
            }

            if (open) {
                bottomPanel.setVisibility(View.VISIBLE);
                panelAnimator = ValueAnimator.ofInt(0, bottomPanelHeight)
                        .setDuration(400L);
            } else {
                panelAnimator = ValueAnimator.ofInt(bottomPanelHeight, 0)
                        .setDuration(400L);
            }

            // Each frame goes to onAnimationUpdate, which writes the value into the panel's layout
            // height.
            panelAnimator.addUpdateListener(this);
            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.addListener(
                    new AnimatorListenerAdapter() {
                        // At the end, BottomFloatBehavior.maxTranslationY moves by
                        // bottomPanelHeight: up after opening, down after closing. One open
                        // followed by one close leaves it unchanged; with a 252 px panel it goes
                        // from 140 to 392 and back to 140.
                        public void onAnimationEnd(final Animator animator) {
                            if (!open) {
                                BottomFloatBehavior.maxTranslationY -= bottomPanelHeight;
                                // After closing, the panel is hidden and replaced by an empty
                                // LinearLayout, so a later switchPanel inflates fresh content in
                                // its place.
                                bottomPanel.setVisibility(View.GONE);
                                resetBottomPanel();
                                return;
                            }
                            BottomFloatBehavior.maxTranslationY += bottomPanelHeight;
                        }
                    });

            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.play(panelAnimator);
            animatorSet.start();
        }
    }

    /**
     * Loads filePath into previewImage with Glide, centered to fit, bypassing the memory cache
     * while caching on disk. Any exception is swallowed, including the one new File throws for a
     * null filePath, so setFile and onBackPressed can call this before a file exists.
     */
    private void loadPreview() {
        try {
            Glide.with(previewImage)
                    .load(new File(filePath))
                    .apply(new RequestOptions()
                            .fitCenter()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(previewImage);
        } catch (final Exception ignored) {
        }
    }
    
    /**
     * Uses the URL layout only for the open-link item and the media layout for every other id. The
     * new panel is inflated in place of the current one at the same child index, so the parent's
     * child order does not change. It then wires the panel's controls and opens it.
     */
    private void switchPanel(@IdRes final int id) {
        panelLayoutId = id == R.id.navigation_open_link ?
                R.layout.panel_url:
                R.layout.panel_media;

        final ViewGroup parent = (ViewGroup) bottomPanel.getParent();
        final int index = parent.indexOfChild(bottomPanel);
        parent.removeView(bottomPanel);

        bottomPanel = layoutInflater.inflate(panelLayoutId, parent, false);
        bottomPanel.setBackgroundColor(0xfffbfbfb);
        parent.addView(bottomPanel, index);
        if (panelLayoutId == R.layout.panel_media) {
            // These are looked up through the activity rather than the panel, which finds them
            // because the new panel is already attached.
            previewText = findViewById(R.id.text_view_preview);
            previewImage = findViewById(R.id.view_preview_image);

            // A file chosen before this panel existed still gets the process label.
            if (previewText != null && !isBlank(fileName))
                previewText.setText(R.string.button_process_now);

            findViewById(R.id.buttonCapture).setOnClickListener(this);
            final View button = findViewById(R.id.fab);
            button.setOnClickListener(this);
            // A long press asks for storage with code 250, so if the permission is already granted
            // the media picker opens at once.
            button.setOnLongClickListener((v) -> {
                requestPermissions(250);
                return true;
            });

            loadPreview();
        } else {
            urlInput = bottomPanel.findViewById(R.id.edit_text_open_link);
            // Fills the input with the last stored query, such as a shared text or an upload link.
            if (!isBlank(searchQuery))
                urlInput.setText(searchQuery);
            urlInput.setOnEditorActionListener(this);
        }

        animatePanel(true);
        // Set after the open call, so this opening still runs. Later calls to animatePanel do
        // nothing until search, onBackPressed or the process button clear the flag.
        panelAnimating = true;
    }

    /**
     * Puts an empty LinearLayout at the same child index in place of the panel. The close
     * animation's end listener calls this.
     */
    private void resetBottomPanel() {
        final ViewGroup parent = (ViewGroup) bottomPanel.getParent();
        final int index = parent.indexOfChild(bottomPanel);
        parent.removeView(bottomPanel);
        bottomPanel = new LinearLayout(this);
        parent.addView(bottomPanel, index);
    }

    /**
     * Turns on translucent status and navigation bars only on API 19 and 20 (KITKAT through
     * KITKAT_WATCH). There it also sets translucentStatus and creates windowInsets with both
     * colors; on any other level both stay unset. onCreate calls it before setContentView.
     */
    @SuppressLint("InlinedApi")
    private void configureWindow() {
        translucentStatus = false;
        final Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH &&
            window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
                                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            translucentStatus = true;
            windowInsets = new WindowInsets();
            windowInsets.setColors(0xfffbfbfb, 0xfffbfbfb);
        }
    }

    /**
     * Records the chosen file and display name, refreshes the preview views if they exist, and
     * opens the media panel. switchPanel treats the home id like any id other than open-link.
     */
    private void setFile(final String path, @Nullable final String name) {
        filePath = path;
        fileName = name;
        if (previewText != null)
            previewText.setText(R.string.button_process_now);
        if (previewImage != null && !isBlank(filePath))
            loadPreview();
        switchPanel(R.id.navigation_home);
    }

    /**
     * Acts only on a non-null intent whose action is non-blank and either equals strings[5] or
     * comes with a MIME type. For multiple streams, one is handled directly, more than one opens
     * the picker dialog, and an empty list does nothing. For a single send or the strings[5]
     * action, EXTRA_STREAM wins over the data URI, which wins over EXTRA_TEXT. Text becomes the
     * query and opens the URL panel.
     */
    private void handleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (!isBlank(action) && (action.equals(strings[5]) || intent.getType() != null)) {
                if (contentResolver == null)
                    contentResolver = getContentResolver();
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    final ArrayList<Parcelable> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    // A null list means there was no EXTRA_STREAM list, so strings[6] is shown and
                    // nothing else happens.
                    if (uriList == null) {
                        Toast.makeText(this, strings[6], Toast.LENGTH_SHORT).show();
                        return;
                    }

                    final int size = uriList.size();
                    if (size == 1) {
                        handleUri((Uri) uriList.get(0));
                        return;
                    } else if (size > 1) {
                        showImagePicker(uriList);
                        return;
                    }
                } else if (strings[5].equals(action) || Intent.ACTION_SEND.equals(action)) {
                    final Uri uri = intent.getData();
                    final Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    final String str = intent.getStringExtra(Intent.EXTRA_TEXT);

                    if (streamUri != null) {
                        handleUri(streamUri);
                    } else if (uri != null) {
                        handleUri(uri);
                    } else if (str != null) {
                        searchQuery = str;
                        switchPanel(R.id.navigation_open_link);
                    }
                }
            }
        }
    }

    /**
     * With code 250 and the first storage permission already granted, the media picker opens
     * directly. Every other case, including code 404 from onPostCreate, goes to the system request
     * with all storagePermissions, and onRequestPermissionsResult continues from there.
     */
    private void requestPermissions(final int requestCode) {
        if (requestCode == 250 && ContextCompat.checkSelfPermission(this, storagePermissions[0]) == PackageManager.PERMISSION_GRANTED) {
            ShibaUtils.showMediaPicker(this);
        } else {
            ActivityCompat.requestPermissions(this, storagePermissions, requestCode);
        }
    }

    /**
     * Shows the shared items as a three-column grid in a dialog. Tapping an item sends videos to
     * the player and everything else to cropping, then dismisses the dialog. A tagged item with a
     * null URI returns before the dismiss, so the dialog stays open.
     */
    private void showImagePicker(final ArrayList<Parcelable> images) {
        final RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setClipToPadding(false);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.addItemDecoration(new GridSpacingDecoration(resources.getDimensionPixelSize(R.dimen.item_spacing)));
        final MediaAdapter mediaAdapter = new MediaAdapter(images, (View v) -> {
            final Object tag = v.getTag();
            if (tag instanceof MediaAdapter.MediaItem) {
                final MediaAdapter.MediaItem item = (MediaAdapter.MediaItem) tag;
                final Uri uri = item.uri;
                if (uri == null)
                    return;
                if (item.isVideo)
                    ShibaUtils.openVideoPlayer(this, uri);
                else
                    startCrop(uri);
            }
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        });

        // The dialog is created only inside the filter callback, and only when at least one item
        // matched; with a size of 0 nothing is shown. It is kept in the dialog field so the item
        // click can dismiss it.
        mediaAdapter.getFilter().filter(strings[0], size -> {
            if (size < 1) return;

            recyclerView.setAdapter(mediaAdapter);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(strings[8])
                    .setNegativeButton(strings[9], (DialogInterface d, int id) ->
                            d.dismiss())
                    .setView(recyclerView)
                    .show();
        });
    }

    /**
     * The crop screen's result comes back to onActivityResult under
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void startCrop(final Uri uri) {
        ShibaUtils.doNothing();
        CropImage.start(this, uri);
    }

    /**
     * A null URI is ignored. The image check runs immediately against contentResolver, while
     * starting the crop or the video is posted 200 ms later on a Handler tied to the calling
     * thread's looper.
     */
    private void handleUri(final Uri uri) {
        if (uri != null) {
            final boolean image = isImageUri(uri, contentResolver);
            new Handler().postDelayed(() -> {
                if (image) {
                    startCrop(uri);
                } else {
                    ShibaUtils.openVideoPlayer(this, uri);
                }
            }, 200);

        }
    }

    @Override
    public void onProgress(final int progress) {
        // Hides the bar once progress passes 99, so 100 hides it and 99 keeps it visible. Calls
        // made before onCreate found the bar are ignored.
        if (progressBar != null) {
            progressBar.setVisibility(progress > 99 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onUploadProgress(final String size, final long percent) {
        // Updates only while the dialog is showing. The message is strings[11], the size text,
        // strings[12], the percent and strings[13] joined in that order, and it is set through
        // runOnUiThread.
        if (progressDialog != null && progressDialog.isShowing())
            runOnUiThread(() ->
                    progressDialog.setMessage(strings[11] + size + strings[12] + percent + strings[13])
            );
    }

    @Override
    public void onUploadComplete(final BuildInfo info) {
        // Wrapped so that an exception here, such as from a null dialog, does not stop the rest of
        // the result handling.
        try {
            progressDialog.dismiss();
        } catch (final Exception ignored) {
        }

        if (info == null) {
            Toast.makeText(this, strings[7], Toast.LENGTH_LONG).show();
            return;
        }
        boolean handled = false;
        // A one-element array, so the lambda below can read, and if needed fill, the fragment
        // found by the first attempt.
        final TabFragment[] fragment = {null};
        searchQuery = info.link;
        panelLayoutId = R.layout.panel_url;
        // searchQuery and panelLayoutId are already updated even when this returns because the
        // upload did not succeed or its status is not 200.
        if (!info.success || info.status != 200)
            return;
        // In legacy mode the link goes through search; otherwise the current tab loads it. When
        // there is no pager or adapter, the result counts as handled and nothing is loaded.
        if (App.legacyMode) {
            search(info.link);
            handled = true;
        } else if (viewPager != null && pagerAdapter != null) {
            try {
                fragment[0] = (TabFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
                fragment[0].loadUrl(info.link, true, false);
                handled = true;
            } catch (final Exception e) {
                handled = false;
            }
        } else {
            handled = true;
        }
        // Runs only when the tab lookup or load threw. The retry is posted to the UI thread,
        // reuses the fragment if the first cast succeeded, and looks it up again otherwise.
        if (!handled)
            runOnUiThread(() -> {
                if (App.legacyMode) {
                    search(info.link);
                } else if (viewPager != null && pagerAdapter != null) {
                    if (fragment[0] == null)
                        fragment[0] = (TabFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
                    fragment[0].loadUrl(info.link, true, false);
                }
            });
    }
    
    /**
     * Returns the assets of this activity's Resources object instead of using the superclass
     * implementation.
     */
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    public void setPagingEnabled(final boolean enabled) {
        // Does nothing until onCreate has found viewPager.
        if (viewPager != null)
            viewPager.setPagingEnabled(enabled);
    }

    @Override
    public void onError(String error) {
        // The error text is kept as the query, so the next URL panel opens with it filled in.
        searchQuery = error;
    }

    @Override
    public Object getActivity() {
        return get();
    }

    /**
     * Rejects a blank URL with strings[14] and an unreachable one with strings[43]. Otherwise it
     * closes the panel and selects home, then loads the URL in the current tab. In legacy mode it
     * instead encodes the query, wraps it with Prefs.buildUrl for searchEngineId, loads it in the
     * WebView and passes it to the ShibaUtils helpers.
     */
    void search(String url) {
        final boolean blank = isBlank(url);
        final boolean reachable = isReachableUrl(url);
        if (blank || !reachable) {
            Toast.makeText(this, blank ? strings[14] : strings[43], Toast.LENGTH_SHORT).show();
            return;
        }
        searchQuery = url;
        // Clears the guard so an earlier open does not block this close animation.
        panelAnimating = false;
        animatePanel(false);
        // onNavigationItemSelected ignores the home id, so if it is called for this change no
        // panel opens.
        bottomNavigation.setSelectedItemId(R.id.navigation_home);
        if (!App.legacyMode) {
            if (viewPager != null && pagerAdapter != null)
                ((TabFragment) pagerAdapter.getItem(viewPager.getCurrentItem()))
                        .loadUrl(searchQuery, true, false);
            return;
        }
        if (webView == null) return;
        try {
            // Form encoding turns spaces into + and escapes reserved characters, so "a b#c"
            // becomes "a+b%23c". The fallback produces the same result for that input by hand,
            // covering whitespace, #, @ and &.
            url = URLEncoder.encode(searchQuery, "UTF-8");
        } catch (Exception e1) {
            url = url.replaceAll("\\s", "+").replaceAll(" ", "+")
                    .replace("#", "%23").replace("@", "%40").replace("&", "%26");
        }

        url = Prefs.buildUrl(url, searchEngineId);
        webView.loadUrl(url);
        ShibaUtils.updateQrItemVisibility(url);
        ShibaUtils.addToRecent(this);
    }

    /**
     * Code 100 crops the returned URI, and code 101 opens it in the video player. The crop code
     * turns the crop result into a path and name for setFile, and code 499 reads a frame path from
     * the strings[18] extra.
     */
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            String path;
            final Uri uri = data.getData();
            if (requestCode == 100 && uri != null) {
                startCrop(uri);
            } else if (requestCode == 101 && uri != null) {
                ShibaUtils.openVideoPlayer(this, uri);
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                final CropImage.ActivityResult result = data.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_RESULT);
                if (result == null) {
                    Toast.makeText(this, strings[6], Toast.LENGTH_SHORT).show();
                    return;
                }
                final Uri resultUri = result.getUri();
                final Uri sourceUri = result.getOriginalUri();
                // The path comes from the result URI. If getPath returns null, a File built from
                // the URI is tried, and any failure there leaves path null.
                if (resultUri != null) {
                    path = resultUri.getPath();
                } else
                    path = null;


                if (path == null && resultUri != null) {
                    try {
                        path = new File(new URI(resultUri.toString())).getAbsolutePath();
                    } catch (Exception ignored) {
                    }
                }

                // An existing fileName is kept. Otherwise the source URI's last segment is used,
                // with the File name of the source URI as a fallback; a source ending in
                // /IMG_1.jpg gives IMG_1.jpg.
                String name = fileName;
                if (name == null) {
                    if (sourceUri != null) {
                        name = sourceUri.getLastPathSegment();
                    } else name = null;

                    if (name == null && sourceUri != null) {
                        try {
                            name = new File(new URI(sourceUri.toString())).getName();
                        } catch (Exception ignored) {
                        }
                    }
                }

                setFile(path, name);
            } else if (requestCode == 499) {
                final String framePath = data.getStringExtra(strings[18]);
                if (framePath == null) {
                    Toast.makeText(this, strings[6], Toast.LENGTH_SHORT).show();
                    return;
                }
                // Without a stored file name, the frame file's own name is used, so /x/frame.png
                // gives frame.png.
                setFile(framePath, fileName == null ? new File(framePath).getName() : fileName);
            }
        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            Toast.makeText(this, strings[7], Toast.LENGTH_SHORT).show();
        }
    }

    public void onAnimationUpdate(@NonNull final ValueAnimator animation) {
        // Writes each animated value straight into the panel's layout height, and the layout
        // request makes the change show on that frame.
        bottomPanel.getLayoutParams().height = (Integer) animation.getAnimatedValue();
        bottomPanel.requestLayout();
    }

    /**
     * Back first deals with the panel: a height of zero or more counts as open, so it is animated
     * shut, home is selected and panelLayoutId is set to -1. A height of WRAP_CONTENT (-2) or
     * MATCH_PARENT (-1) falls through to page history, in the WebView or the current tab. With
     * nothing left to go back to and the drawer closed, the exit dialog appears.
     */
    public void onBackPressed() {
        loadPreview();
        if (bottomPanel != null && bottomPanel.getLayoutParams().height >= 0) {
            panelAnimating = false;
            animatePanel(false);
            if (bottomNavigation != null) {
                bottomNavigation.setSelectedItemId(R.id.navigation_home);
                panelLayoutId = -1;
            }
            return;
        }
        if (App.legacyMode) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return;
            }
        } else if (viewPager != null && pagerAdapter != null) {
            final TabFragment fragment =
                    (TabFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
            if (fragment.canGoBack()) {
                fragment.goBack();
                return;
            }
        }
        if (!ShibaUtils.isDrawerOpen())
            ExitDialog.show(this, (parent, view, position, id) -> {
                // a null parent with position and id of -1 confirms the exit
                if (id == -1L && position == -1 && parent == null)
                    finish();
                else
                    ExitDialog.onItemChosen(position);
            });
    }


    @SuppressLint("NonConstantResourceId")
    public void onClick(@NonNull final View v) {
        // Capture asks for storage with code 250, and process acts on whichever panel is current.
        // For the URL panel, strings[0] is put in front of the input text before searching. The
        // fab crops the current file, or with no file yet goes the same way as capture.
        switch (v.getId()) {
            case R.id.buttonCapture:
                requestPermissions(250);
                break;
            case R.id.buttonProcess:
                // The media panel needs a non-blank file name and requires Prefs.isOffline() to be
                // false before the size dialog opens and the panel closes.
                if (panelLayoutId == R.layout.panel_media) {
                    if (isBlank(fileName)) {
                        Toast.makeText(this, strings[15], Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (Prefs.isOffline()) {
                        Toast.makeText(this, strings[16], Toast.LENGTH_SHORT).show();
                        return;
                    }
                    MainSetup.showSizeDialog(this);
                    panelAnimating = false;
                    animatePanel(false);
                    bottomNavigation.setSelectedItemId(R.id.navigation_home);
                } else if (panelLayoutId == R.layout.panel_url && urlInput != null)
                    search(strings[0] + urlInput.getText());
                break;
            case R.id.fab:
                if (isBlank(filePath))
                    requestPermissions(250);
                else startCrop(Uri.fromFile(new File(filePath)));
                break;
        }
    }

    /**
     * The window is configured before setContentView. Views and services are looked up before the
     * mode-dependent setup, and the panel height is measured before the WebView or pager is
     * initialized.
     */
    @SuppressLint("PrivateResource")
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Registers this instance with MediaUtils; onResume repeats it.
        MediaUtils.activityProvider = this;
        configureWindow();
        setContentView(R.layout.activity_main);
        fragmentManager = getSupportFragmentManager();
        // Read from the "legacy" preference, false by default, and used below to choose between
        // WebView and pager setup.
        App.legacyMode = Prefs.preferences.getBoolean("legacy", false);
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuHelper.onContextReady(this);

        ShibaUtils.setupDrawer(findViewById(R.id.navigation_view), this);
        try {
            // Reads the user agent from a WebView created just for this. If creating one throws,
            // API 16 and lower read the strings[3] system property, since
            // WebSettings.getDefaultUserAgent exists only from API 17.
            userAgent = new WebView(this).getSettings().getUserAgentString();
        } catch (Exception th) {
            userAgent = Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ?
                    System.getProperty(strings[3]) : WebSettings.getDefaultUserAgent(this);
        }
        // Reads colorAccent from the theme, with 0x1f000000 if it is not set. The TypedArray has
        // to be recycled after use.
        final TypedArray obtainStyledAttributes = obtainStyledAttributes(0, new int[]{R.attr.colorAccent});
        accentColor = obtainStyledAttributes.getColor(0, 0x1f000000);
        obtainStyledAttributes.recycle();
        contentResolver = getContentResolver();
        resources = getResources();
        progressBar = findViewById(R.id.indeterminateBar);
        bottomPanel = findViewById(R.id.bottom_panel);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        fab = findViewById(R.id.buttonProcess);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);

        // First-run flag: while strings[17] is true or absent, the desktop preference is checked
        // and the flag is stored as false, so this happens once.
        if (Prefs.preferences.getBoolean(strings[17], true)) {
            Prefs.setChecked(R.id.prefToDesktop, true);
            Prefs.preferences.edit().putBoolean(strings[17], false).apply();
        }

        final View contentLayout = findViewById(com.google.android.material.R.id.contentPanel);
        // Only API 16 gets a 4 px bottom padding on the content panel.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN)
            contentLayout.setPadding(0, 0, 0, 4);
        // With translucent bars, the top inset pads the main content, and the bottom inset pads
        // the content panel and raises the process button by the same amount.
        if (translucentStatus) {
            final WindowInsets.Insets insets = windowInsets.getInsets();
            contentPadding[0] = insets.getTop();
            contentPadding[1] = insets.getBottom();

            findViewById(R.id.main_content).setPadding(0, contentPadding[0], 0, 0);
            contentLayout.setPadding(0, 0, 0, contentPadding[1]);
            ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).setMargins(0, 0, 0, contentPadding[1]);
        }
        // The upload dialog is built once here, cannot be cancelled and is not shown yet;
        // onUploadProgress and onUploadComplete work on it.
        progressDialog = new AlertDialog.Builder(this)
                .setTitle(strings[4])
                .setIcon(R.drawable.ic_file_download_black_24dp)
                .setCancelable(false)
                .create();

        if (webView == null)
            webView = findViewById(R.id.web_view);
        if (webContainer == null)
            webContainer = findViewById(R.id.webContainer);
        // Only one content area is visible: the WebView and its container in legacy mode, or the
        // pager and tabs otherwise.
        webView.setVisibility(App.legacyMode ? View.VISIBLE : View.GONE);
        webContainer.setVisibility(App.legacyMode ? View.VISIBLE : View.GONE);
        if (App.legacyMode && webView != null) {
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
            final float scale = Resources.getSystem().getDisplayMetrics().density;
            // Converts 38 dp to pixels by rounding half up: density 2.0 gives 76.5, truncated to
            // 76, and density 1.5 gives 57.5, truncated to 57.
            params.topMargin = (int) ((38 * scale) + 0.5f);
            webView.setLayoutParams(params);
        }
        viewPager.setVisibility(App.legacyMode ? View.GONE : View.VISIBLE);
        tabLayout.setVisibility(App.legacyMode ? View.GONE : View.VISIBLE);
        setSupportActionBar(findViewById(R.id.toolbar));
        final ViewGroup measureHelper = (ViewGroup) bottomNavigation.getParent();
        // Measures the bottom navigation's parent without constraints to get its natural height
        // before the first layout.
        measureHelper.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Stored only while the value is still -1. A measured height of 300 px with a 48 px bottom
        // inset stores 252.
        if (bottomPanelHeight < 0)
            bottomPanelHeight = measureHelper.getMeasuredHeight() - contentPadding[1];

        fab.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Runs once, at the first draw, when the process button's visible bounds are
                // known. The float limit becomes its height minus the bottom inset.
                final Rect bounds = new Rect();
                fab.getGlobalVisibleRect(bounds);

                BottomFloatBehavior.maxTranslationY =
                        bounds.height() - contentPadding[1];

                //remove this listener afterwards, no more callbacks needed
                fab.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });

        if (App.legacyMode)
            MainSetup.initWebView(this);
        else
            MainSetup.initViewPager(this);

        final ViewGroup.LayoutParams panelParams = bottomPanel.getLayoutParams();
        // A panel with a positive height is switched to WRAP_CONTENT. That value is negative, so
        // animatePanel skips it and onBackPressed does not treat it as open.
        if (panelParams.height > 1)
            panelParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Handled last, so views, the content resolver and the panel are ready before a shared
        // item opens a panel. A recreated activity has handled it already.
        if (bundle == null) handleIntent(getIntent());
    }
    
    public void onCreateContextMenu(final ContextMenu contextMenu,
                                    final View v,
                                    final ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, v, contextMenuInfo);
        // The menu is built only in legacy mode, from the WebView's hit test. The image or link
        // URL in its extra is stored in linkUrl and used as the header.
        if (App.legacyMode) {
            if (webView == null) {
                webView = findViewById(R.id.web_view);
            }
            final WebView.HitTestResult result = webView.getHitTestResult();
            linkUrl = result.getExtra();
            // Images and linked images get the image items plus the link items, and links get only
            // the link items. A data:image link gets no "Search image" item. The item ids are the
            // ones menuClickListener handles.
            switch (result.getType()) {
                case WebView.HitTestResult.IMAGE_TYPE:
                case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                    contextMenu.setHeaderTitle(linkUrl);
                    if (linkUrl != null &&
                        !linkUrl.startsWith("data:image"))
                        contextMenu.add(0, 292470, 0, "Search image").setOnMenuItemClickListener(menuClickListener);
                    contextMenu.add(0, 292471, 0, "View image").setOnMenuItemClickListener(menuClickListener);
                    contextMenu.add(0, 292472, 0, "Save image").setOnMenuItemClickListener(menuClickListener);
                    contextMenu.add(0, 292473, 0, "Open link in external browser")
                            .setOnMenuItemClickListener(menuClickListener);
                    contextMenu.add(0, 292475, 0, "Copy link").setOnMenuItemClickListener(menuClickListener);
                    contextMenu.add(0, 292474, 0, "Share link").setOnMenuItemClickListener(menuClickListener);
                    break;
                case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                    contextMenu.setHeaderTitle(linkUrl);
                    contextMenu.add(0, 292473, 0, "Open link in external browser")
                            .setOnMenuItemClickListener(menuClickListener);
                    contextMenu.add(0, 292474, 0, "Share link").setOnMenuItemClickListener(menuClickListener);
                    contextMenu.add(0, 292475, 0, "Copy link").setOnMenuItemClickListener(menuClickListener);
            }
        }
    }

    /**
     * Routes the about, open-external and changelog items to onMenuItemClick; returning true lets
     * the menu show.
     */
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.menu_about).setOnMenuItemClickListener(this);
        menu.findItem(R.id.menuOpenExternal).setOnMenuItemClickListener(this);
        menu.findItem(R.id.menuChangelog).setOnMenuItemClickListener(this);
        ShibaUtils.setupMenuItems(menu);
        return true;
    }

    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // Only the Go action starts a search, with strings[0] put in front of the typed text.
        // Returning false for other actions leaves them to default handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            search(strings[0] + v.getText());
            return true;
        }
        return false;
    }

    /**
     * Open-external takes the URL from the WebView in legacy mode, or from the current tab's url
     * field otherwise, and opens it with ACTION_VIEW when it is not blank. About and changelog
     * show fragments tagged strings[19] and strings[20]. Every item is reported as handled.
     */
    public boolean onMenuItemClick(@NonNull final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menuOpenExternal) {
            String url = null;
            if (App.legacyMode) {
                if (webView == null) {
                    webView = findViewById(R.id.web_view);
                }
                if (webView != null) {
                    url = webView.getUrl();
                }
            } else {
                if (viewPager != null && pagerAdapter != null) {
                    final TabFragment currentTab = (TabFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
                    url = currentTab.url;
                }
            }
            if (!isBlank(url)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } else if (itemId == R.id.menu_about) {
            new AboutDialogFragment().show(fragmentManager, strings[19]);
        } else if (itemId == R.id.menuChangelog) {
            new SettingsSheet().show(fragmentManager, strings[20]);
        }
        return true;
    }

    public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
        final int id = item.getItemId();
        // Home opens nothing, and any other item opens its panel. Returning true for every item
        // lets it show as selected.
        if (id != R.id.navigation_home)
            switchPanel(id);
        return true;
    }

    protected void onResume() {
        super.onResume();
        // Puts this instance back as the MediaUtils provider each time the activity resumes.
        MediaUtils.activityProvider = this;
    }

    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Shares that arrive while this activity already exists go through the same handling as at
        // creation.
        handleIntent(intent);
    }

    protected void onPostCreate(@Nullable final Bundle bundle) {
        super.onPostCreate(bundle);
        // Asks for storage with code 404 after creation. With that code, a grant does not open the
        // picker.
        requestPermissions(404);
    }

    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, and an empty array is ignored. A denial asks again
        // with the same code while the system would still show the request. A grant opens the
        // picker only for code 250, so code 404 from onPostCreate only asks.
        if (grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                    requestPermissions(requestCode);
            } else if (requestCode == 250){
                ShibaUtils.showMediaPicker(this);
            }
        }
    }

    public Activity get() {
        // Returns this instance for ActivityProvider, and getActivity() returns the same object.
        return this;
    }
}
