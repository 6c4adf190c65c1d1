/*
 * Stand-in for the app.logging.core logging library, which no registry serves: the two calls that
 * the project makes, written to android.util.Log.
 */
package app.logging.core;

import android.util.Log;

public final class Logger {
    public static void warning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }
}
