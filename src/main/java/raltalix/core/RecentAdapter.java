/*
 * Shows up to 15 recent entries, each a URL with a timestamp, as a grid of images titled with a
 * relative time. setItems caps the array, and binding loads each URL through Glide with a spinning
 * progress placeholder. SwipeCallback lets the user swipe an entry left or right to delete it
 * through App.helper and then notify that helper's listener with true.
 */
package raltalix.core;

import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import raltalix.reversify.R;
import raltalix.reversify.ShibaUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.Arrays;

public final class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.RecentViewHolder> {
    /**
     * May be null, in which case the adapter reports zero items.
     */
    private RecentItem[] items;
    private final Activity activity;
    private final LayoutInflater inflater;
    private final View.OnClickListener clickListener;

    public RecentAdapter(final RecentItem[] items, final View.OnClickListener clickListener) {
        // Runs before activity and inflater are set, which is harmless because setItems touches
        // only items.
        this.setItems(items);
        this.activity = MediaUtils.activityProvider.get();
        this.clickListener = clickListener;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecentViewHolder holder, final int position) {
        final RecentItem item = items[position];
        if (item == null) {
            return;
        }
        holder.itemView.setTag(item);
        // Turns the timestamp into a relative time; selecting the title lets a marquee-ellipsized
        // TextView scroll.
        holder.title.setText(ShibaUtils.getSearchedTimeAgo(item.timestamp));
        holder.title.setSelected(true);
        try {
            // Each bind gets its own spinner as the placeholder while the image loads; load errors
            // are ignored.
            final CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(activity);
            circularProgressDrawable.setStyle(CircularProgressDrawable.DEFAULT);
            circularProgressDrawable.start();
            Glide.with(activity).load(item.url).apply(new RequestOptions().fitCenter().placeholder(circularProgressDrawable).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.DATA)).into(holder.icon);
        } catch (final Exception ignored) {
        }
    }

    @NonNull
    @Override
    public RecentViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        return new RecentViewHolder(inflater.inflate(R.layout.grid_item_no_card, parent, false), clickListener);
    }

    public final void setItems(final RecentItem[] items) {
        // Arrays longer than 15 are cut to their first 15 entries in a new array, so 20 items keep
        // indexes 0 to 14; null or shorter arrays are stored as given, not copied.
        if (items != null && items.length > 15) {
            this.items = new RecentItem[15];
            System.arraycopy(items, 0, this.items, 0, 15);
        } else {
            this.items = items;
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.length;
    }


    static class RecentViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView icon;

        RecentViewHolder(@NonNull final View view, final View.OnClickListener listener) {
            super(view);
            icon = view.findViewById(R.id.icon);
            // Clears the grid item's padding; above Jelly Bean the relative start and end padding
            // is zeroed as well.
            icon.setPadding(0, 0, 0, 0);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                icon.setPaddingRelative(0, 0, 0, 0);
            title = view.findViewById(R.id.title);
            view.setOnClickListener(listener);
        }
    }

    /**
     * timestamp is mutable so withTimestamp can update and return the same instance.
     */
    public static class RecentItem {
        public final String url;
        public long timestamp;

        public RecentItem(final String url, final long timestamp) {
            this.url = url;
            this.timestamp = timestamp;
        }

        public RecentItem withTimestamp(final long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        @Override
        public boolean equals(@Nullable final Object obj) {
            // Two items are equal when either their timestamps or their URLs match; both need not
            // match.
            if (obj != this) {
                if (obj instanceof RecentItem) {
                    final RecentItem item = (RecentItem) obj;
                    return item.timestamp == this.timestamp || item.url.equals(this.url);
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            try {
                return System.identityHashCode(this);
            } catch (final Exception ignored) {
                return Arrays.hashCode(new Object[]{url, timestamp, "RecentItem"});
            }
        }
    }

    public static class SwipeCallback extends ItemTouchHelper.SimpleCallback {
        private final RecentAdapter adapter;

        public SwipeCallback(final RecentAdapter toTrack) {
            // No drag directions, swipe enabled to the left and right.
            super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            this.adapter = toTrack;
        }

        @Override
        public boolean onMove(@NonNull final RecyclerView recyclerView, @NonNull final RecyclerView.ViewHolder viewHolder, @NonNull final RecyclerView.ViewHolder target) {
            // Dragging to reorder is never accepted.
            return false;
        }

        @Override
        public void onSwiped(@NonNull final RecyclerView.ViewHolder viewHolder, final int direction) {
            // Looks up the swiped entry by adapter position in the adapter's own array, deletes it
            // through App.helper, then calls that helper's listener with true.
            App.helper.delete(adapter.items[viewHolder.getAdapterPosition()]);
            App.helper.listener.onToggled(true);
        }
    }
}
