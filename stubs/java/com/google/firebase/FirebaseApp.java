package com.google.firebase;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Stand-in for FirebaseApp of com.google.firebase:firebase-common: initializeApp hands the app's
 * Context to the FirebaseCrashlytics stand-in, which keeps its crash mark in the app's files.
 */
public final class FirebaseApp {
    public static void initializeApp(final Context context) {
        FirebaseCrashlytics.init(context);
    }
}
