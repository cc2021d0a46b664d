package com.google.firebase.crashlytics;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for FirebaseCrashlytics of com.google.firebase:firebase-crashlytics, whose served
 * artifact needs the maker's Firebase project settings and reports crashes to Google's servers.
 * Only the local part is done: while collection is on, an uncaught exception leaves a mark file in
 * the app's files dir, and the next start reports it through didCrashOnPreviousExecution(). The
 * Context comes from the FirebaseApp stand-in's initializeApp.
 */
public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private static File mark;
    private static boolean crashed;
    private boolean enabled;
    private boolean installed;

    /** Reads and removes the mark a crash of the previous run left. */
    public static void init(Context context) {
        mark = new File(context.getFilesDir(), "crashlytics-crash.mark");
        crashed = mark.delete();
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled || installed) return;
        installed = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (this.enabled && mark != null) {
                try {
                    mark.createNewFile();
                } catch (IOException ignored) {}
            }
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }

    public boolean didCrashOnPreviousExecution() {
        return crashed;
    }
}
