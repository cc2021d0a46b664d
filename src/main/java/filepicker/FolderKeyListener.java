/*
 * Maps dialog key presses onto picker navigation for keyboard and D-pad use. Back and Escape go
 * up, and Left or Right on the focused list go up or open the selected row. Down on the last row
 * moves focus to Cancel, and Up from either button returns focus to the list. It reads and writes
 * the picker's atLastItem flag, list and button fields, so the picker must have created the list
 * and the dialog must have shown before buttons are used. Only key-down events are handled.
 */
package filepicker;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.annotation.NonNull;

final class FolderKeyListener implements DialogInterface.OnKeyListener {
    private FolderPicker folderPicker;

    FolderKeyListener(final FolderPicker folderPicker) {
        this.folderPicker = folderPicker;
    }

    @Override
    protected void finalize() throws Throwable {
        folderPicker = null;
        super.finalize();
    }

    @Override
    public boolean onKey(final DialogInterface dialogInterface, final int keyCode, @NonNull final KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                folderPicker.goUp();
                return true;
            }
            // if entry is focused then go up, go enter, or trigger item click
            else if (folderPicker.listView.hasFocus()) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    folderPicker.goUp();
                    // The list is reloaded after going up, so the old last-row flag no longer
                    // applies.
                    folderPicker.atLastItem = false;
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    final ListView listView = folderPicker.listView;
                    // This routes into FolderPicker.onItemClick; with nothing selected the
                    // position is -1, which that method ignores.
                    listView.performItemClick(
                            listView,
                            listView.getSelectedItemPosition(),
                            folderPicker.listView.getSelectedItemId());
                    folderPicker.atLastItem = false;
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && folderPicker.atLastItem) {
                    folderPicker.atLastItem = false;
                    folderPicker.negativeButton.requestFocus();
                    return true;
                }
            }
            // if button is focused and up-dpad is clicked, focus listView
            else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (folderPicker.negativeButton.hasFocus() || folderPicker.positiveButton.hasFocus()) {
                    folderPicker.listView.requestFocus();
                    // The flag is set so the next Down press goes straight back to the buttons.
                    folderPicker.atLastItem = true;
                    return true;
                }
            }
        }
        // Unhandled keys and key-up events return false, leaving them to the dialog's default
        // handling.
        return false;
    }
}
