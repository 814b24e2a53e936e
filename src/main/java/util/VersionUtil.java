/*
 * Reads this app's versionName from the package manager and never returns null: a missing name and
 * a failed lookup both give "".
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtil {

    /**
     * The versionName of this app's manifest, or "" if it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
