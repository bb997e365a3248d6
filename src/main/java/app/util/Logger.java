package app.util;

import android.util.Log;

/**
 * Writes the app's messages to logcat under one tag.
 */
public class Logger {
    private static final String TAG = "belnenex";

    /**
     * log and info both write at info level; debug writes at debug level.
     */
    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }
}
