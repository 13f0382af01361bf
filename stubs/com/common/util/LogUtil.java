// Small working replacement for the outside logging helper: writes to android.util.Log.
package com.common.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "LogUtil";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
