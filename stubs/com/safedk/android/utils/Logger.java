package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for the ad SDK's logger, which no registry here serves: d() writes to the Android log.
 */
public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
