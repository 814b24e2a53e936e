/*
 * Debug logging for callers without a tag; every line goes through Logger under the tag "LogUtil".
 */
package logger;

import log.Logger;

public class LogUtil {
    private static final String TAG = "LogUtil";

    /**
     * Debug line to logcat under a fixed tag.
     */
    public static void d(String message) {
        Logger.debug(TAG, message);
    }
}
