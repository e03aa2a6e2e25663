/*
 * Thin static wrappers that pass a tag and message straight to the Android log at debug, info or
 * warning level.
 */
package app.callid;

import android.util.Log;

/**
 * The SDK's log.
 */
public class SdkLogger {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message);
    }
}
