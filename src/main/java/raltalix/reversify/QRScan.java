/*
 * Scans a QR code whose text is "reversify:" followed by a session key, then posts the session URL
 * (from saved state or the "url" extra) to a sync server under that key. onCreate checks the URL
 * and the camera permission, and showScanner inflates the scanner view. The lifecycle methods
 * start and stop the camera only once that view exists. A matching code stops the camera and runs
 * SyncTask on the thread pool. Its result returns through onToggled, which shows a success or
 * failure toast and finishes the activity.
 */
package raltalix.reversify;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import raltalix.core.MediaUtils;
import raltalix.core.Prefs;
import raltalix.core.ToggleListener;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class QRScan extends AppCompatActivity implements ZXingScannerView.ResultHandler, ToggleListener {
    /**
     * Any exception from opening the camera yields null. An id of -1 uses the no-argument open().
     */
    @Nullable
    public static Camera openCamera(int id) {
        try {
            return (id == -1) ? Camera.open() : Camera.open(id);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first back-facing camera index. If none faces back it returns the last index,
     * and -1 when there are no cameras.
     */
    public static int findBackCameraId() {
        int id = -1;
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cInfo = new Camera.CameraInfo();
        for(int i = 0; i < cameraCount; i++) {
            id = i;
            Camera.getCameraInfo(i, cInfo);
            if (cInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
        }
        return id;
    }

    /**
     * A grant shows the scanner. Anything else asks for the camera with request code 0x258, which
     * onRequestPermissionsResult matches.
     */
    private void onCameraPermission(int grantType) {
        if (grantType == PackageManager.PERMISSION_GRANTED) {
            showScanner();
        } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 0x258);
        }
    }

    private void showScanner() {
        setContentView(R.layout.activity_qr_scan);
        // The view is assigned before the dialog check, so the camera starts whether or not the
        // dialog shows.
        scannerView = findViewById(R.id.scanner_view);
        // "sqr" defaults to true, so the dialog appears on every scanner start until its neutral
        // button stores false; OK only closes it.
        if (!Prefs.preferences.getBoolean("sqr", true)) return;
        final DialogInterface.OnClickListener clear = (dialog, which) -> {
            Prefs.preferences.edit().putBoolean("sqr", false).apply();
        };
        new AlertDialog.Builder(this)
                .setMessage("This new feature helps you share your current session/search results to a desktop!\nJust open up https://qrsync.example/ " +
                        "and click the Scan button top-right corner.\nThen scan the QR code to share the session! (:")
                .setPositiveButton("OK", null)
                .setNeutralButton("Don't show me again", clear)
                .show();
    }

    /** Base URL of the sync server, ending in a slash; tests point it at this machine. */
    public static String syncUrl = "https://qrsync.example/";

    /**
     * Takes the session key as params[0] and the URL to share as params[1], and returns the
     * response body or null.
     */
    public static class SyncTask extends AsyncTask<String, Void, String> {
        private final ToggleListener listener;

        public SyncTask(final ToggleListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            String response = null;
            HttpURLConnection connection = null;
            try {
                final URL url = new URL(syncUrl + "sync.php");
                connection = (HttpURLConnection) url.openConnection();
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("User-Agent", "okhttp/b72-full");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Charset", "UTF-8");
                connection.setDoOutput(true);
                // The body is one form field, URL, holding the UTF-8 URL-encoded value.
                // Content-Length is the byte count of that encoded body.
                final byte[] content = ("URL=" + URLEncoder.encode(params[1], "UTF-8")).getBytes("UTF-8");
                connection.setRequestProperty("Content-Length", String.valueOf(content.length));
                connection.setRequestProperty("Session-Auth", params[0]);
                connection.getOutputStream().write(content);
                // Only a 200 response is read, with lines joined without separators. Any other
                // code or any exception leaves the result null.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    final StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    response = builder.toString();
                    reader.close();
                }
                connection.disconnect();
            } catch (Exception ignored) {}
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // The listener receives the server's "error" flag, so true means failure. A null or
            // unparsable result is a failure too.
            if (listener != null) {
                try {
                    final JSONObject object = new JSONObject(result);
                    listener.onToggled(object.getBoolean("error"));
                } catch (Exception ignored) {
                    listener.onToggled(true);
                }
            }
        }
    }

    /**
     * Null until showScanner runs, which is why every caller checks it.
     */
    private ZXingScannerView scannerView;
    /**
     * Restored from saved state before falling back to the intent, so it survives recreation.
     */
    private String sessionUrl;

    @Override
    public void handleResult(@NonNull Result result) {
        final String content = result.getText();
        // Any other barcode, blank text or other prefix resumes the preview, so scanning
        // continues.
        if (result.getBarcodeFormat() != BarcodeFormat.QR_CODE || MediaUtils.isBlank(content) || !content.startsWith("reversify:")) {
            if (scannerView != null) scannerView.resumeCameraPreview(this);
            return;
        }
        if (scannerView != null) scannerView.stopCamera();
        // The prefix is 10 characters, so the key must be at least 3: "reversify:abc" (length 13)
        // syncs with key "abc", while "reversify:ab" (length 12) reports failure at once.
        if (content.length() > 12) {
            final String auth = content.substring(10);
            final SyncTask syncTask = new SyncTask(this);
            syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, auth, sessionUrl);
        } else {
            onToggled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Translucent status applies only on API 19 and 20. From 21 a transparent status bar
        // colour is used instead, and from 19 the layout also goes fullscreen and stable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        if (savedInstanceState != null) sessionUrl = savedInstanceState.getString("url");
        else {
            final Intent intent = getIntent();
            if (intent != null) sessionUrl = intent.getStringExtra("url");
        }
        // Without a URL there is nothing to share, so the activity ends before asking for the
        // camera.
        if (MediaUtils.isBlank(sessionUrl)) {
            Toast.makeText(this, "Unknown error occurred!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Log.d("DEMO_APP", "qr url: " + sessionUrl);
        onCameraPermission(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA));
    }

    @Override
    public void onPause() {
        // The camera stops before the superclass pause. onResume restarts it and reattaches the
        // result handler.
        if (scannerView != null) scannerView.stopCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int id, @NonNull String[] perms, @NonNull int[] res) {
        super.onRequestPermissionsResult(id, perms, res);
        // Only the camera is requested under this code, so res[0] holds its result. A cancelled
        // request gives no result, and a denial asks again only while the system would still ask.
        if (id == 0x258 && res.length > 0 && (res[0] == PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)))
            onCameraPermission(res[0]);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", sessionUrl);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (scannerView != null) {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    @Override
    public void onToggled(boolean result) {
        // False is success, matching the server's error flag. The activity finishes in both cases.
        if (!result) {
            Toast.makeText(this, "Server synced with current image search!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Invalid session id. Make sure you're on correct website.", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
