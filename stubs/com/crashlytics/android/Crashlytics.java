/*
 * Stand-in for the Crashlytics crash-report service, which can't be had here. It sends nothing
 * anywhere: start, log and logException write to the local Android log.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void start(final Context context) {
        Log.i(TAG, "crash reports are logged locally for " + context.getPackageName());
    }

    public static void log(final String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(final Throwable throwable) {
        Log.e(TAG, "logged exception", throwable);
    }
}
