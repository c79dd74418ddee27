/*
 * Writes each message at info level under the given tag and holds no state.
 */
package t2;

import android.util.Log;

/**
 * Logging for the project's own classes, through android.util.Log.
 */
public final class Logger {

    private Logger() {
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }
}
