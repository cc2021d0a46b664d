/*
 * Saves an image to outputFile on a background thread, either by decoding a base64 string or by
 * streaming from a URL. onPreExecute shows the start toast. doInBackground writes the file, and on
 * any failure it deletes the file and shows an error toast. onPostExecute treats the file's
 * existence as success, then starts a media scan and shows the completion toast.
 */
package raltalix.core;

import static raltalix.core.MediaUtils.activityProvider;
import static raltalix.core.MediaUtils.strings;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public final class ImageDownloadTask extends AsyncTask<Object, Object, Object>
{
    private final boolean isBase64;
    private final String source;
    private final File outputFile;

    public ImageDownloadTask(final boolean isBase64, final String source, final File outputFile) {
        this.isBase64 = isBase64;
        this.source = source;
        this.outputFile = outputFile;
    }

    private void showToast(@NonNull final CharSequence message) {
        final Activity activity = activityProvider.get();
        // Toasts must be shown on the UI thread, and this method is also called from
        // doInBackground, so it posts through runOnUiThread.
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    @Override
    protected @Nullable Object doInBackground(final Object... objects) {
        // -1: success, 1: malformed URL, 2: any other failure
        int code = -1;
        try (final FileOutputStream outputStream = new FileOutputStream(this.outputFile)) {
            if (this.isBase64) {
                // Only the text after the first comma is decoded, which drops a data-URI header:
                // "data:image/png;base64,AAAA" decodes "AAAA". If there is no comma, indexOf
                // returns -1, the substring starts at 0 and the whole string is decoded.
                outputStream.write(Base64.decode(this.source.substring(this.source.indexOf(',') + 1), Base64.DEFAULT));
            } else {
                try (final InputStream inputStream = new URL(this.source).openStream()) {
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, count);
                    }
                }
            }
            outputStream.flush();
        } catch (final MalformedURLException e) {
            code = 1;
        } catch (final Exception exception) {
            code = 2;
        }
        // A malformed URL shows strings[36]; every other failure shows strings[41], and the
        // partial file is removed so that no completion is reported.
        if (code != -1) {
            outputFile.delete();
            showToast(strings[(code == 1) ? 36 : 41]);
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Object object) {
        if (this.outputFile.exists()) {
            MediaScannerConnection.scanFile(activityProvider.get(), new String[]{this.outputFile.getAbsolutePath()}, null, null);
            showToast(strings[45]);
        }
    }

    @Override
    protected void onPreExecute() {
        showToast(strings[40]);
    }
}
