/*
 * Watches MediaStore change notifications and calls onScreenshotDetected with the file path of a
 * freshly written item whose path contains screenshot. Each change queries the notified URI for
 * the data column of its last row. lastPath stops repeat reports of the same file, and skipNext
 * drops the first match after a failed query.
 */
package raltalix.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import java.io.File;

public abstract class ScreenshotObserver extends ContentObserver {
    private final ContentResolver resolver;
    private String lastPath;
    private boolean skipNext = false;

    public ScreenshotObserver(final Context context, final Handler handler) {
        super(handler);
        resolver = (context == null ? MediaUtils.activityProvider.get() : context).getContentResolver();
    }

    @Override
    public void onChange(final boolean selfChange, @NonNull final Uri uri) {
        final String uriString = uri.toString();
        // Notifications for the external or internal media root are ignored because they name no
        // single item.
        if (uriString.endsWith("media/external") || uriString.endsWith("media/external/") ||
                uriString.endsWith("media/internal") || uriString.endsWith("media/internal/")) {
            return;
        }
        try (
                final Cursor cursor = this.resolver.query(uri, new String[] {MediaStore.Images.ImageColumns.DATA}, null, null, null)
        ) {
            if (cursor != null) {
                if (cursor.moveToLast()) {
                    final String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));

                    // Only files modified within the last 7 seconds count; at time T a file
                    // modified at T minus 8000 ms is ignored.
                    if (path != null && new File(path).lastModified() >= (System.currentTimeMillis() - (1000L * 7))) {
                        if (!skipNext && path.toLowerCase().contains("screenshot") && ((lastPath == null) || !lastPath.equals(path))) {
                            onScreenshotDetected(path);
                        }
                        lastPath = path;
                        skipNext = false;
                    }
                }
            }
        } catch (final Throwable e) {
            // After any failure the next qualifying change only updates lastPath and clears this
            // flag, with no report.
            skipNext = true;
        }
    }

    protected abstract void onScreenshotDetected(final String path);
}
