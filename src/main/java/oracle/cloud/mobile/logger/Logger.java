/*
 * Static pass-throughs to android.util.Log at four levels. Under Robolectric these lines land in
 * ShadowLog, where the tests look for them.
 */
package oracle.cloud.mobile.logger;

import android.util.Log;

/**
 * Writes the library's messages to the Android log.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
