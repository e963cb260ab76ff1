package com.midarel.bp.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log, so the app's logging goes through one place.
 */
public class BPLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
