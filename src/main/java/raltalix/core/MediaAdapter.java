/*
 * Shows a grid of image and video thumbnails built from a list of Uri parcelables, with the shown
 * list produced by the Filter rather than the constructor. Calling filter on getFilter() runs
 * performFiltering on a worker thread. It resolves each URI's MIME type, keeps only image and
 * video entries, and publishResults swaps them in and refreshes the grid. Until the first filter
 * pass, items is empty and nothing is shown.
 */
package raltalix.core;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import raltalix.reversify.Main;
import raltalix.reversify.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public final class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> implements Filterable {

    private final View.OnClickListener clickListener;

    /**
     * Raw input; every element must be a Uri, since performFiltering casts without checking.
     */
    private final ArrayList<Parcelable> uris;

    /**
     * Holds only entries built by performFiltering, each classed as image or video.
     */
    private ArrayList<MediaItem> items = new ArrayList<>();

    public MediaAdapter(final ArrayList<Parcelable> uris, final View.OnClickListener listener) {
        super();
        this.clickListener = listener;
        this.uris = uris;
    }

    private final Filter filter = new Filter() {

        // One FilterResults object is reused, so each pass overwrites the count and values of the
        // previous one.
        private final FilterResults cachedResults = new FilterResults();

        @NonNull
        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {
            // The constraint is ignored; each call re-scans the full uris list.
            final int size = uris.size();
            final ArrayList<MediaItem> temp = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                final Uri uri = (Uri) uris.get(i);
                String mime = null;
                final String schemeType = uri.getScheme();
                if (schemeType != null) {
                    // Content URIs ask the ContentResolver for their type; other schemes use the
                    // lowercased URL extension, so a path ending in .JPG is looked up as jpg. A
                    // null scheme leaves mime null.
                    if (schemeType.equals(ContentResolver.SCHEME_CONTENT)) {
                        mime = resolver.getType(uri);
                    } else {
                        mime = MediaUtils.mimeTypeMap.getMimeTypeFromExtension(
                                MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase());
                    }
                }
                // Only MIME types starting with image or video are kept; others, including an
                // unresolved type, are dropped.
                final boolean isVideo = mime != null && mime.startsWith("video");
                final boolean isImage = mime != null && mime.startsWith("image");
                if (isImage) {
                    temp.add(new MediaItem(uri, false));
                } else if (isVideo) {
                    temp.add(new MediaItem(uri, true));
                }
            }
            temp.trimToSize();
            cachedResults.count = temp.size();
            cachedResults.values = temp;
            return cachedResults;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(final CharSequence constraint, @NonNull final FilterResults results) {
            items = (ArrayList<MediaItem>) results.values;
            notifyDataSetChanged();
        }
    };
    /**
     * Declared after filter but read only when filtering runs, after field setup has completed;
     * construction needs an activity from MediaUtils.activityProvider.
     */
    private final ContentResolver resolver = MediaUtils.activityProvider.get().getContentResolver();

    @Override
    public void onBindViewHolder(@NonNull final MediaViewHolder holder, final int position) {
        final MediaItem item = items.get(position);
        // The tag is set before the null check, so a null entry also replaces any tag left on a
        // recycled view.
        holder.itemView.setTag(item);

        if (item == null) {
            return;
        }

        try {
            // Loads at 70% size, center-cropped, without animation, cached on disk as source data
            // and kept out of the memory cache; load errors are swallowed so binding goes on.
            Glide.with(holder.icon)
                    .load(item.uri)
                    .apply(new RequestOptions().sizeMultiplier(0.7f).dontAnimate().diskCacheStrategy(DiskCacheStrategy.DATA).centerCrop().skipMemoryCache(true))
                    .into(holder.icon);
        } catch (final Exception ignored) {

        }
        // Set on every bind because a recycled holder keeps its last badge visibility.
        holder.videoBadge.setVisibility(item.isVideo ? View.VISIBLE : View.GONE);
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        return new MediaViewHolder(Main.layoutInflater.inflate(R.layout.grid_item, parent, false), clickListener);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the icon and badge views once and attaches the adapter's single click listener to the
     * whole item.
     */
    static final class MediaViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatImageView icon;
        private final AppCompatImageView videoBadge;

        MediaViewHolder(@NonNull final View view, final View.OnClickListener listener) {
            super(view);
            icon = view.findViewById(R.id.icon);
            videoBadge = view.findViewById(R.id.videoBadge);
            view.setOnClickListener(listener);
        }
    }

    /**
     * Entry that passed filtering; isVideo decides whether the badge shows.
     */
    public static final class MediaItem {
        public final Uri uri;
        public final boolean isVideo;

        private MediaItem(final Uri uri, final boolean isVideo) {
            this.uri = uri;
            this.isVideo = isVideo;
        }
    }
}
