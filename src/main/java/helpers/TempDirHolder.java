package helpers;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import helper.AppGlobals;

/**
 * Temporary files in the app's cache folder ("cache/temp").
 */
public final class TempDirHolder {
    private TempDirHolder() {
    }

    /**
     * Creates a new, empty file with a unique name in cache/temp.
     */
    public static File createTempFile(String prefix, String suffix) throws IOException {
        Context context = AppGlobals.get();
        if (context == null) {
            throw new IOException("No application context");
        }
        File dir = new File(context.getCacheDir(), "temp");
        // Checks for the directory first, because mkdirs() returns false when it already exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // File.createTempFile needs a prefix of at least 3 characters and throws
        // IllegalArgumentException otherwise.
        return File.createTempFile(prefix, suffix, dir);
    }
}
