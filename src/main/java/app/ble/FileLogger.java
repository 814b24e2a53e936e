/*
 * Keeps one append-only UTF-8 text file of exported lines and reports where it lives. Each
 * writeLine call opens the file, appends, and closes it again, so nothing stays open between
 * calls. getFile resolves the directory afresh on every call through the application context.
 */
package app.ble;

import android.content.Context;

import com.shijiekj.devkit.ui.BaseApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Appends exported parameter lines to a text file in the app's external files directory, or
 * its internal files directory when no external storage is available.
 */
public class FileLogger {
    private static final String FILE_NAME = "params.txt";

    /** Appends line and a line break, in UTF-8. A write failure is logged and the line lost. */
    public static synchronized void writeLine(String line) {
        // The class lock from synchronized lets only one thread append at a time, so lines written
        // through this method do not interleave.
        Writer writer = null;
        try {
            // The true flag appends, so earlier lines are kept; a missing file is created on the
            // first write.
            writer = new OutputStreamWriter(new FileOutputStream(getFile(), true), "UTF-8");
            writer.write(line);
            writer.write("\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Absolute path of the export file. */
    public static String getFilePath() {
        return getFile().getAbsolutePath();
    }

    private static File getFile() {
        Context context = BaseApp.getAppContext();
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and the internal
        // files directory is used in its place.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, FILE_NAME);
    }
}
