/*
 * Opens a video URI for reading through a ContentResolver and points a MediaMetadataRetriever at
 * its file descriptor so single frames can be taken from it. If the plain descriptor fails, the
 * asset descriptor is tried. If both fail, retriever stays null and getFrameAt returns null.
 * release frees the retriever.
 */
package raltalix.core;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.FileDescriptor;

public final class VideoFrameExtractor {
    private final Uri uri;
    private MediaMetadataRetriever retriever;

    public VideoFrameExtractor(final ContentResolver resolver, final Uri uri) {
        this.uri = uri;
        // The descriptor closes right after setDataSource returns, which MediaMetadataRetriever
        // allows.
        try (final ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r")) {
            if (descriptor != null) {
                final FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(fileDescriptor);
            }
        } catch (final Exception e) {
            // fall back to an asset descriptor when the plain one fails
            try (final AssetFileDescriptor assetFileDescriptor = resolver.openAssetFileDescriptor(this.uri, "r")) {
                // A retriever left over from a failed setDataSource is released before a new one
                // is created.
                if (retriever != null) retriever.release();
                retriever = null;
                if (assetFileDescriptor != null) {
                    final FileDescriptor fileDescriptor = assetFileDescriptor.getFileDescriptor();
                    retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(fileDescriptor);
                }
            } catch (final Exception ex) {
                Log.e("MEDIA_APP", "", ex);
            }
        }
    }


    @Nullable
    public Bitmap getFrameAt(final long startTime) {
        // startTime is in microseconds; OPTION_CLOSEST returns the frame nearest that time, not
        // only a sync frame.
        return retriever == null ? null : retriever.getFrameAtTime(startTime, MediaMetadataRetriever.OPTION_CLOSEST);
    }

    public Uri getUri() {
        return uri;
    }

    public void release() {
        try {
            if (retriever != null) retriever.release();
        } catch (final Exception e) {
            // Any failure in release reaches the caller as the original exception, without
            // wrapping.
            throw sneakyThrow(e);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
