/*
 * Shows a dialog for browsing directories and picking one, reporting the chosen directory through
 * FolderSelectListener. The constructor picks a start directory, and show builds the AlertDialog
 * around a FileListAdapter and checks storage permission before showing it. loadEntries fills
 * entries with an optional up-entry followed by subdirectories sorted by name, and refreshList
 * copies them into the adapter. onItemClick changes currentDir and saves or restores list
 * positions on the adapter's stack. updatePathLabel adds a path label above the list.
 */
package filepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import raltalix.core.Prefs;
import raltalix.core.MediaUtils;
import filepicker.FileListAdapter.UpEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public final class FolderPicker implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    final private FolderSelectListener callback;
    final private Activity activity;

    /**
     * Positions from the list index straight into this list, so it must match the adapter;
     * refreshList keeps the two in step.
     */
    private final List<File> entries = new ArrayList<>();
    private File currentDir;

    /**
     * Sort folders by their names
     */
    private static final Comparator<File> BY_NAME = (it1, it2) -> it1.getName().toLowerCase().compareTo(it2.getName().toLowerCase());
    private FileListAdapter adapter;
    private AlertDialog dialog;
    ListView listView;
    /**
     * True while the selection is on the final row; FolderKeyListener reads it to move focus from
     * the list to the buttons.
     */
    boolean atLastItem = false;
    Button positiveButton, negativeButton;
    private AppCompatTextView pathLabel;
    /**
     * The row to reselect after a reload: 0 when entering a folder, or the popped position when
     * going back up.
     */
    private int scrollPosition;

    public FolderPicker(final Activity activity, final String startPath, final FolderSelectListener callback) {
        this.callback = callback;
        this.activity = activity;
        currentDir = new File(startPath != null ? startPath : Prefs.getStorageRoot(activity, false));
        // Walks up until an existing directory is found, e.g. "/a/b/x.txt" becomes "/a/b"; if none
        // exists it ends null and loadEntries falls back to the storage root.
        while (currentDir != null && !currentDir.isDirectory()) {
            currentDir = currentDir.getParentFile();
        }
    }

    private String primaryRoot = null, sdCardRoot = null;

    /**
     * The label is created lazily inside the platform "contentPanel" view; if that view is missing
     * the method returns, pathLabel stays null and the next call tries again.
     */
    private void updatePathLabel(String path) {
        if (pathLabel == null) {
            final int contentPanelId = activity.getResources().getIdentifier("contentPanel", "id", "android");
            if (contentPanelId <= 0) return;
            final ViewGroup contentPanel = dialog.findViewById(contentPanelId);
            if (contentPanel == null) return;

            final LayoutParams params;
            // The params type must match the panel's own layout type, or addView would be given
            // params it cannot use.
            if (contentPanel instanceof LinearLayout)
                params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            else
                params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);

            // Index 0 puts the label before the rest of the panel's content.
            contentPanel.addView(pathLabel = new AppCompatTextView(new ContextThemeWrapper(activity, R.style.PathLabel)), 0, params);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                pathLabel.setElevation(2.15f);
        }

        if (path != null) {
            if (primaryRoot == null) primaryRoot = Prefs.getStorageRoot(activity, true);
            if (sdCardRoot == null) sdCardRoot = Prefs.getStorageRoot(activity, false);
            // Strips a storage root prefix, e.g. with root "/r" the path "/r/a/b" becomes "/a/b".
            if (path.contains(primaryRoot)) path = path.substring(primaryRoot.length());
            if (path.contains(sdCardRoot)) path = path.substring(sdCardRoot.length());

            // Leading segments are dropped one by one, e.g. "/a/b/c" becomes ".../b/c" and then
            // ".../c". This stops once the label fits on one line or fewer than two slashes remain.
            pathLabel.setText(path);
            while (pathLabel.getLineCount() > 1) {
                // This finds the second slash; for "/a/b/c" the slashes sit at 0 and 2, so the
                // substring from 2 gives ".../b/c".
                final int slashIndex = path.indexOf('/', path.indexOf('/') + 1);
                if (slashIndex == -1) break;
                path = "..." + path.substring(slashIndex);
                pathLabel.setText(path);
            }

            pathLabel.setText(path);
            pathLabel.setVisibility(View.VISIBLE);

            final MarginLayoutParams params = (MarginLayoutParams) listView.getLayoutParams();

            // A height of 0 means the label has not been laid out yet. The pre-draw listener waits
            // for a real height, returning false to skip frames until then. In a FrameLayout the
            // label overlaps the list, so the list is pushed down by the label's height.
            if (pathLabel.getHeight() == 0) {
                final ViewTreeObserver observer = pathLabel.getViewTreeObserver();
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        final int height = pathLabel.getHeight();
                        if (height > 0) {
                            observer.removeOnPreDrawListener(this);
                            if (pathLabel.getParent() instanceof FrameLayout)
                                params.topMargin = height;
                            listView.setLayoutParams(params);
                            return true;
                        }
                        return false;
                    }
                });
            } else {
                if (pathLabel.getParent() instanceof FrameLayout)
                    params.topMargin = pathLabel.getHeight();
                listView.setLayoutParams(params);
            }
        } else {
            // A hidden label must give back its margin, or a gap stays above the list.
            pathLabel.setVisibility(View.GONE);
            final MarginLayoutParams params = (MarginLayoutParams) listView.getLayoutParams();
            if (pathLabel.getParent() instanceof FrameLayout)
                params.topMargin = 0;
            listView.setLayoutParams(params);
        }
    }

    private void loadEntries() {
        entries.clear();
        if (currentDir == null) currentDir = new File(Prefs.getStorageRoot(activity, false));
        // listFiles returns null for an unreadable folder; the list then holds at most the
        // up-entry, and the path label is left unchanged.
        final File[] files = currentDir.listFiles();
        if (primaryRoot == null || sdCardRoot == null) {
            primaryRoot = Prefs.getStorageRoot(activity, true);
            sdCardRoot = Prefs.getStorageRoot(activity, false);
        }
        boolean hasUpEntry = false;
        // With two different storage roots, standing at either root gives an entry that jumps to
        // the other root instead of to the parent; hasUpEntry stays false there, so the path label
        // is hidden.
        if (!primaryRoot.equals(sdCardRoot)) {
            final String currentDirPath = currentDir.getAbsolutePath();
            if (currentDirPath.equals(sdCardRoot)) {
                entries.add(new UpEntry(primaryRoot, ".. SD Card Storage"));
            } else if (currentDirPath.equals(primaryRoot)) {
                entries.add(new UpEntry(sdCardRoot, ".. Primary Storage"));
            }
        }
        // A ".." entry is added only when no root-switch entry was added.
        if (entries.isEmpty()) {
            // add a ".." entry if the parent folder exists and is readable
            final File parent = currentDir.getParentFile();
            if (parent != null && parent.canRead()) {
                entries.add(new UpEntry(parent.getAbsolutePath(), ".."));
                hasUpEntry = true;
            }
        }
        if (files != null) {
            final List<File> tempFolders = new LinkedList<>();
            for (final File file : files) {
                if (file.isDirectory()) tempFolders.add(file);
            }
            Collections.sort(tempFolders, BY_NAME);
            entries.addAll(tempFolders);
            // The first load in show runs before the dialog exists, so the label is only updated
            // for later loads while the dialog is showing.
            if (dialog != null && dialog.isShowing()) {
                updatePathLabel(hasUpEntry ? currentDir.getPath() : null);
            }
        }
    }

    /**
     * removes every entry in adapter
     * refills it with updated data
     */
    private void refreshList() {
        // entries must be rebuilt before the adapter copies them.
        loadEntries();
        adapter.replaceAll(entries);
    }

    private void showDialog() {
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }
        dialog.show();
    }

    /**
     * Only an entry named ".." counts as going up, so at a storage root, where the first entry
     * switches roots, Back cancels the dialog.
     */
    void goUp() {
        if (entries.size() > 0 && "..".equals(entries.get(0).getName())) {
            // Null view arguments are fine because onItemClick uses only the position.
            onItemClick(null, null, 0, 0L);
        } else if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * The dialog's buttons only exist after it shows, so they are fetched here; the list height is
     * then fixed at 71.5% of screen height, e.g. 2000 px gives 1430.
     */
    private final DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(final DialogInterface dialog) {
            if (FolderPicker.this.dialog == null) return;
            negativeButton = FolderPicker.this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            positiveButton = FolderPicker.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            final ListView listView = FolderPicker.this.dialog.getListView();
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            params.height = (int) (Resources.getSystem().getDisplayMetrics().heightPixels * 0.715F);
            listView.setLayoutParams(params);
        }
    };

    public void show() {
        // The adapter is filled before the dialog is built, so that first load never touches the
        // path label.
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.Theme_MaterialComponents_Light_DarkActionBar_Bridge_E);
        adapter = new FileListAdapter(activity);
        refreshList();

        dialog = dialogBuilder
                .setAdapter(adapter, null)
                .setTitle("Choose a folder")
                .setOnItemSelectedListener(this)
                .setOnKeyListener(new FolderKeyListener(this))
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Select", (d, which) -> {
                    // Select reports the folder being browsed, not a highlighted row.
                    if (callback != null) callback.onFolderSelected(currentDir);
                }).create();
        dialog.setOnShowListener(showListener);
        dialog.setCanceledOnTouchOutside(false);

        listView = dialog.getListView();
        listView.setOnItemClickListener(this);
        listView.setDrawSelectorOnTop(true);
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.requestFocus();

        // Below Android M storage permission is granted at install, so no check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showDialog();
        } else if (ContextCompat.checkSelfPermission(activity, MediaUtils.storagePermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, "Storage permissions are denied.\nPlease enable them in Settings > App Management", Toast.LENGTH_LONG)
                    .show();
        } else {
            // If the first load gave nothing but at most an up-entry, the folder is read again
            // before showing.
            if (adapter.isEmpty()) refreshList();
            showDialog();
        }
    }

    /**
     * Entering folder row 7 pushes 7 and scrolls to the top, and taking an up-entry pops it so row
     * 7 is selected again. Root-switch entries pop as well. An unreadable up-entry leaves
     * currentDir unchanged, but the list is still reloaded.
     */
    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        if (position < 0 || position >= entries.size()) return;
        scrollPosition = 0;
        final File file = entries.get(position);
        if (file instanceof UpEntry) {
            if (file.canRead()) {
                currentDir = file;
                atLastItem = false;
                if (!adapter.getPositionStack().empty()) scrollPosition = adapter.getPositionStack().pop();
            }
        } else {
            if (file.isDirectory()) {
                scrollPosition = 0;
                currentDir = file;
                adapter.getPositionStack().push(position);
            }
            atLastItem = false;
        }
        refreshList();
        // Selection is applied now and again after a post, so it still holds after the layout pass
        // that the adapter change triggers.
        listView.setSelection(scrollPosition);
        listView.post(() -> listView.setSelection(scrollPosition));
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // With 5 entries only position 4 sets the flag.
        atLastItem = position == entries.size() - 1;
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        atLastItem = false;
    }

    public interface FolderSelectListener {
        void onFolderSelected(final File folder);
    }
}
