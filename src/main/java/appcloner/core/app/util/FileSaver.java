package appcloner.core.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.core.main.util.FileChooser;

import java.io.FileNotFoundException;
import java.io.OutputStream;

/**
 * Save-as picker whose result goes to the activity (see FileChooser).
 */
public final class FileSaver {

    private FileSaver() {
    }

    public static void save(Activity activity, int requestCode, int titleRes, String fileName, String extension,
                            String typeHint) {
        FileChooser.saveFile(activity, requestCode, titleRes, fileName, extension, typeHint);
    }

    public static OutputStream openOutputStream(Context context, Intent resultData) throws FileNotFoundException {
        return FileChooser.openOutputStream(context, resultData);
    }
}
