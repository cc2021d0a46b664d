/*
 * Uploads one resized image file as a multipart/form-data POST on a background thread and turns
 * the JSON reply into a BuildInfo. The constructor loads the shared key pair and captures the
 * file's size and name. doInBackground writes an album part from keys[0] and then the file part,
 * and sends keys[1] as the Authorization header. Byte counts go through publishProgress to the
 * item's listener on the UI thread, and onPostExecute hands that listener the result, or null on
 * any failure.
 */
package raltalix.core;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import raltalix.reversify.Glider;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public final class ImageUploader extends AsyncTask<Void, Integer, BuildInfo> {

    private final ResizedImage item;
    private final String fileName;
    private final String sizeText;
    /**
     * Shared by all instances and loaded from Prefs on first construction; if Prefs returns null
     * it stays null and is retried by the next constructor.
     */
    private static String[] keys;
    /**
     * File length in bytes at construction, used as the divisor for the progress percentage.
     */
    private final long size;

    public ImageUploader(final ResizedImage item) {
        if (keys == null) keys = Prefs.getKeys();
        // Without keys the current activity shows a toast and finishes on the UI thread, but
        // construction still completes; the later keys[1] read in doInBackground then throws and
        // is caught, yielding null.
        if (keys == null) {
            final Activity activity = MediaUtils.activityProvider.get();
            activity.runOnUiThread(() -> {
                Toast.makeText(activity,
                        "Looks like you're using edited/unofficial version.\nDownload and install app from Play Store.",
                        Toast.LENGTH_SHORT).show();
                activity.finish();
            });
        }
        this.item = item;
        this.size = item.file.length();
        this.sizeText = Prefs.formatSize(size);
        this.fileName = this.item.file.getName();
    }

    /**
     * Wraps a file name in double quotes for the Content-Disposition header and percent-encodes
     * embedded quote, CR and LF so none can end the value or the header line; for example a"b
     * becomes "a%22b".
     */
    @NonNull
    private static String quote(@NonNull final String string) {
        final StringBuilder sb = new StringBuilder();
        sb.append('"');
        for (int i = 0, len = string.length(); i < len; i++) {
            final char c = string.charAt(i);
            switch (c) {
                case '"':
                    sb.append("%22");
                    break;
                case '\r':
                    sb.append("%0D");
                    break;
                case '\n':
                    sb.append("%0A");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        sb.append('"');
        return sb.toString();
    }

    @Override
    @Nullable
    protected BuildInfo doInBackground(final Void... params) {
        try {
            // The current time in milliseconds makes the boundary unlikely to occur inside the
            // file bytes.
            final String boundary = "==UPLOAD==" + System.currentTimeMillis() + "==UPLOAD==";
            final URL u = new URL(Glider.defaultValues[3] + "/3/" + Glider.defaultValues[1]);
            final HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("Authorization", keys[1]);

            // The writer and the raw byte copy share os, so each text section is flushed before
            // bytes go straight to os, which keeps the parts in order.
            try (
                    final OutputStream os = conn.getOutputStream();
                    final PrintWriter w = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
                    final InputStream inputStream = new BufferedInputStream(new FileInputStream(item.file))
            ) {
                w.append("--").append(boundary).append("\r\n")
                        .append("Content-Disposition: form-data; name=").append("\"album\"").append("\r\n")
                        .append("Content-Type: text/plain; charset=UTF-8").append("\r\n").append("\r\n").append(keys[0]).append("\r\n").flush();

                w.append("--").append(boundary).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"")
                        .append(Glider.defaultValues[1]).append("\"; filename=")
                        .append(quote(fileName)).append("\r\n")
                        .append("Content-Type: ")
                        .append(URLConnection.guessContentTypeFromName(fileName)).append("\r\n")
                        .append("Content-Transfer-Encoding: binary").append("\r\n")
                        .append("\r\n").flush();

                final byte[] buffer = new byte[1024];
                int total = 0;
                for (int length; (length = inputStream.read(buffer)) != -1; ) {
                    os.write(buffer, 0, length);
                    os.flush();
                    total += length;
                    // Percentage of bytes sent so far; for example 512 of 2048 bytes publishes 25.
                    publishProgress((int) ((total / (float) size) * 100));
                }
                os.flush();

                // CRLF ends the file part, and the closing boundary carries a trailing -- to mark
                // the last part; closing the writer also closes os.
                w.append("\r\n").flush();
                w.append("--").append(boundary).append("--").append("\r\n").close();
            } catch (final Exception e) {
                return null;
            }

            // Any status other than 200 counts as failure and the body is not read.
            if (conn.getResponseCode() != 200) {
                conn.disconnect();
                return null;
            }
            final StringBuilder response = new StringBuilder();
            try (
                    final InputStream input = conn.getInputStream()
            ) {
                // Reads the whole body until end of stream before any parsing.
                for (int c; (c = input.read()) != -1;) {
                    response.append((char) c);
                }
            } catch (final Exception e) {
                return null;
            }
            conn.disconnect();
            final String responseString = response.toString();
            // A blank body returns null instead of reaching JSONObject.
            if (MediaUtils.isBlank(responseString)) {
                return null;
            }
            // The reply must contain status, success and data.link; a missing key throws and the
            // outer catch returns null.
            final JSONObject reply = new JSONObject(responseString);
            final BuildInfo buildInfo = new BuildInfo();
            buildInfo.status = reply.getInt("status");
            buildInfo.success = reply.getBoolean("success");
            buildInfo.link = reply.getJSONObject("data").getString("link");
            return buildInfo;
        } catch (final Exception ignored) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(final BuildInfo link) {
        Searchable listener = item.listener;
        if (listener != null) {
            listener.onUploadComplete(link);
        }
    }

    @Override
    protected void onProgressUpdate(@NonNull final Integer... prog) {
        item.listener.onUploadProgress(sizeText, prog[0]);
    }
}
