/*
 * Static access to one private preferences file, reopened by name on every call. Values are
 * strings only, with "" standing for a missing key.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values in the app's general preferences file (the saved locale among them).
 */
public class PreferenceUtils {
    private static final String PREFS_NAME = "app_preferences";

    private static SharedPreferences getPreferences(Context context) {
        // Any context works, since the file is looked up by name for the whole app.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored value, or "" if there is none.
     */
    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    /**
     * Written at once (commit), so the value is on disk even if the process ends right after.
     */
    public static void putString(Context context, String key, String value) {
        // commit does the disk write on the calling thread, which waits for it.
        getPreferences(context).edit().putString(key, value).commit();
    }
}
