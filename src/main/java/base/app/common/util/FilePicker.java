package base.app.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.core.main.util.FileChooser;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Open-file picker whose result goes to the activity (see FileChooser).
 */
public final class FilePicker {

    private FilePicker() {
    }

    /**
     * Offers the files of the given extensions' types (e.g. {"p12", "pfx"}).
     */
    public static void pickFile(Activity activity, int requestCode, int titleRes, String[] extensions) {
        FileChooser.openFile(activity, requestCode, titleRes, extensions);
    }

    public static InputStream openInputStream(Context context, Intent resultData) throws FileNotFoundException {
        return FileChooser.openInputStream(context, resultData);
    }
}
