/*
 * Backs the folder list with File items, one row per item showing the name, an icon and the
 * last-modified time. getView reuses rows through a ViewHolder kept in the row tag and hides the
 * date when a file reports 0. UpEntry is a File whose path is where navigation goes and whose name
 * is a display label such as "..". The position stack is kept here for the picker, which pushes a
 * row index when entering a folder and pops it when going back up.
 */
package filepicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

final class FileListAdapter extends ArrayAdapter<File> {
    // shown next to visible entries
    private final Drawable folderIcon;
    // shown next to hidden entries
    private final Drawable fileIcon;
    private final LayoutInflater inflater;
    /**
     * remembers list positions when navigating back through folders
     */
    private final Stack<Integer> positionStack = new Stack<>();
    /**
     * The pattern gives year/month/day and 24-hour time in the device locale; one instance is
     * reused for every row this adapter binds.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

    FileListAdapter(final Context context) {
        // The adapter owns its own backing list, so ArrayAdapter.addAll copies elements in and the
        // caller's list can be cleared afterwards without touching the rows.
        super(context, R.layout.file_list_item, R.id.name, new ArrayList<>());
        inflater = LayoutInflater.from(context);
        folderIcon = ContextCompat.getDrawable(context, R.drawable.ic_folder_1);
        fileIcon = ContextCompat.getDrawable(context, R.drawable.ic_file);
    }

    @NonNull
    Stack<Integer> getPositionStack() {
        return positionStack;
    }

    /**
     * replaces every item of the adapter
     *
     * @param list specifies new content of the adapter
     */
    void replaceAll(final List<File> list) {
        // Notifications are off during clear, so only addAll triggers a refresh and the list never
        // redraws empty in between.
        setNotifyOnChange(false);
        super.clear();
        setNotifyOnChange(true);
        super.addAll(list);
    }

    /**
     * The id is the File's hash; a null item gives 0, and a failing lookup falls back to the first
     * item's hash, then to 0.
     */
    @Override
    public long getItemId(final int position) {
        try {
            final File file = getItem(position);
            return file != null ? file.hashCode() : 0;
        } catch (final Exception ignored) {
            try {
                final File file = getItem(0);
                return file != null ? file.hashCode() : 0;
            } catch (final Exception ignored1) {
                return 0;
            }
        }
    }

    @NonNull
    @Override
    public View getView(final int position, View view, @NonNull final ViewGroup viewGroup) {
        final ViewHolder holder;
        // A null view means nothing to recycle, so a row is inflated and its views cached once in
        // the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.file_list_item, viewGroup, false);
            holder = new ViewHolder();
            holder.nameView = view.findViewById(R.id.name);
            holder.dateView = view.findViewById(R.id.date);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final File file = super.getItem(position);
        // A null item leaves the recycled row showing whatever it held before.
        if (file != null) {
            holder.nameView.setSelected(true);
            holder.nameView.setText(file.getName());

            final long lastModified = file.lastModified();
            // UpEntry always returns 0, so up-rows show no date; the else branch must restore
            // VISIBLE because a recycled row may have been hidden.
            if (lastModified == 0) {
                holder.dateView.setVisibility(View.GONE);
            } else {
                holder.dateView.setVisibility(View.VISIBLE);
                holder.dateView.setText(dateFormat.format(new Date(lastModified)));
            }
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(file.isHidden() ? fileIcon : folderIcon, null, null, null);
        }
        return view;
    }

    @Override
    public boolean isEmpty() {
        final int count = getCount();
        // A list holding only an up-entry counts as empty; show relies on this to reload.
        return count == 0 || (count == 1 && getItem(0) instanceof UpEntry);
    }

    /**
     * Up-rows always report a directory, not hidden and time 0, so they get the folder icon and no
     * date.
     */
    static final class UpEntry extends File {
        private final String displayName;

        public UpEntry(final String name, final String displayName) {
            super(name);
            this.displayName = displayName;
        }

        @NonNull
        @Override
        public String getName() {
            return displayName;
        }

        @Override
        public boolean isDirectory() {
            return true;
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public long lastModified() {
            return 0;
        }
    }

    private static class ViewHolder {
        private AppCompatTextView nameView;
        private AppCompatTextView dateView;
    }
}
