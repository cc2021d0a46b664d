package raltalix.core;

import android.app.Activity;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks to confirm leaving. Confirming calls the listener with a null parent and -1 as position
 * and id.
 */
public final class ExitDialog
{
    private static AlertDialog dialog;

    public static void show(final Activity activity, final AdapterView.OnItemClickListener listener) {
        dialog = new AlertDialog.Builder(activity)
                .setMessage("Do you want to exit?")
                .setPositiveButton("Exit", (d, which) -> listener.onItemClick(null, null, -1, -1L))
                .setNegativeButton(MediaUtils.strings[9], null)
                .show();
    }

    /**
     * Any other choice only closes the dialog.
     */
    public static void onItemChosen(final int position) {
        if (dialog != null) dialog.dismiss();
    }
}
