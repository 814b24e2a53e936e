/*
 * Thin wrapper that sends debug lines to logcat through android.util.Log.
 */
package log;

import android.util.Log;

public class Logger {

    /**
     * Debug line to logcat under the given tag.
     */
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
