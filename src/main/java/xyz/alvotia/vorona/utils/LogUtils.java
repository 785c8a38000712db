/*
 * Writes debug messages under one tag; a null message is logged as "null".
 */
package xyz.alvotia.vorona.utils;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "vorona";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    private LogUtils() {
    }
}
