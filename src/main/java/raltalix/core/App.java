/*
 * Sets up process-wide state at startup: preferences, a per-process WebView data directory, crash
 * reporting, the connectivity service, the history database and the external storage path, all
 * held in static fields. Prefs.init must run before the crash check, because the legacy flag is
 * written to those preferences and then read back from them.
 */
package raltalix.core;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;

import raltalix.reversify.ShibaUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.P;

public final class App extends Application {
    public static ConnectivityManager connectivityManager;
    public static HistoryDatabase helper;
    public static FirebaseCrashlytics crashlytics;

    static {
        System.loadLibrary("the-badak");
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static boolean legacyMode = false;

    @Override
    public void onCreate() {
        super.onCreate();
        ShibaUtils.ignoreResult(this);
        Prefs.init(this);
        if (SDK_INT >= P) {
            String processName = Application.getProcessName();
            // From Android P, extra processes need their own WebView data directory, so the
            // process name serves as the suffix and the main process keeps the default.
            if (!getPackageName().equals(processName))
                WebView.setDataDirectorySuffix(processName);
        }
        FirebaseApp.initializeApp(this);
        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        boolean previousCrash = crashlytics.didCrashOnPreviousExecution();
        // a crash on the previous run switches the app to legacy mode for good
        if (Prefs.preferences != null && previousCrash)
            Prefs.preferences.edit().putBoolean("legacy", true).apply();
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        helper = new HistoryDatabase(this);
        // Without preferences, legacy mode lasts only for the run right after a crash.
        legacyMode = Prefs.preferences == null ? previousCrash : Prefs.preferences.getBoolean("legacy", false);
        String state = Environment.getExternalStorageState();
        // The storage fields are set only when media is mounted, read-only included.
        if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            MediaUtils.sdcardDir = Environment.getExternalStorageDirectory();
            MediaUtils.sdcardPath = MediaUtils.sdcardDir.getAbsolutePath();
        }
    }
}
