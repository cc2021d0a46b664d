/*
 * Bottom-sheet dialog with four checkbox settings whose states are restored from and saved to
 * Prefs by view id. Tapping a row clicks its first child, so the whole row toggles its checkbox.
 * Changing legacy mode recreates the activity, and changing the swipe setting turns paging on the
 * Main activity on or off before saving.
 */
package raltalix.core;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import raltalix.reversify.Main;
import raltalix.reversify.R;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public final class SettingsSheet extends BottomSheetDialogFragment {
    /**
     * Taken from MediaUtils.activityProvider at construction and used for inflation, toasts and
     * recreate.
     */
    private final Activity activity;
    private final CompoundButton.OnCheckedChangeListener checkedListener;
    private final View.OnClickListener rowClickListener;

    public SettingsSheet() {
        activity = MediaUtils.activityProvider.get();
        // Shared by three of the four checkboxes; saving, the toast and recreate run while holding
        // the lock on MediaUtils.strings.
        this.checkedListener = (v, checked) -> {
            final int id = v.getId();
            synchronized (MediaUtils.strings) {
                Prefs.setChecked(id, checked);
                // Legacy mode is saved first, then a notice is shown and the activity is
                // recreated.
                if (id == R.id.auto_rotate) {
                    Toast.makeText(activity, MediaUtils.strings[46], Toast.LENGTH_SHORT).show();
                    activity.recreate();
                }
            }
        };
        // Relies on the checkbox being the row's first child; the simulated click toggles it and
        // fires its change listener.
        this.rowClickListener = v -> ((ViewGroup) v).getChildAt(0).performClick();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setDismissWithAnimation(true);
        final View v = View.inflate(activity, R.layout.settings_sheet, null);
        final AppCompatCheckBox showForAll = v.findViewById(R.id.show_for_all_types);
        final AppCompatCheckBox showGrid = v.findViewById(R.id.show_in_grid);
        final AppCompatCheckBox disableSwiping = v.findViewById(R.id.disable_auto_rotate);
        final AppCompatCheckBox legacyMode = v.findViewById(R.id.auto_rotate);
        // States are restored before any listener is attached, so restoring triggers no saves,
        // toasts or recreate.
        Prefs.restoreState(showForAll);
        Prefs.restoreState(showGrid);
        Prefs.restoreState(disableSwiping);
        Prefs.restoreState(legacyMode);
        ((View) showForAll.getParent()).setOnClickListener(this.rowClickListener);
        ((View) showGrid.getParent()).setOnClickListener(this.rowClickListener);
        ((View) disableSwiping.getParent()).setOnClickListener(this.rowClickListener);
        ((View) legacyMode.getParent()).setOnClickListener(this.rowClickListener);
        showForAll.setOnCheckedChangeListener(this.checkedListener);
        showGrid.setOnCheckedChangeListener(this.checkedListener);
        legacyMode.setOnCheckedChangeListener(this.checkedListener);
        // Prefers the dialog's owner activity and falls back to the one captured at construction;
        // paging is on while the box is unchecked, and the state is saved afterwards.
        disableSwiping.setOnCheckedChangeListener((compoundButton, checked) -> {
            final Activity activity = dialog.getOwnerActivity();
            if (activity instanceof Main) {
                ((Main) activity).setPagingEnabled(!checked);
            } else if (this.activity instanceof Main) {
                ((Main) this.activity).setPagingEnabled(!checked);
            }
            Prefs.setChecked(compoundButton.getId(), checked);
        });
        dialog.setContentView(v);
        return dialog;
    }

}
