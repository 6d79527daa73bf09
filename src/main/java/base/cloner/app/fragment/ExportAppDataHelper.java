/*
 * Starts the export of a clone's data. A save-file picker suggests a file name, and the document
 * the user creates comes back as an activity result. The base class then forwards that document to
 * the clone under ACTION_EXPORT_APP_DATA.
 */
package base.cloner.app.fragment;

import app.core.main.util.FileChooser;
import base.cloner.app.util.AppDataHelper;

import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.MainActivity;

/**
 * Exports a clone's data into a ".data" file the user creates.
 */
public class ExportAppDataHelper extends AppDataHelper {
    public static final String ACTION_EXPORT_APP_DATA = "com.ralralor.appclones.action.EXPORT_APP_DATA";

    public ExportAppDataHelper(Fragment fragment, MainActivity activity, ApplicationInfo applicationInfo,
                               ApplicationInfo targetApplicationInfo) {
        super(fragment, activity, applicationInfo, targetApplicationInfo);
        // Makes the toast shown after the hand-over report an export rather than an import.
        mode = AppDataMode.EXPORT;
    }

    @Override
    public void importData() {
        throw new UnsupportedOperationException("ExportAppDataHelper only exports");
    }

    @Override
    public void exportData(String name) {
        // A null or empty name falls back to the package name, so a name of "work" yields
        // "work.data".
        String fileName = (TextUtils.isEmpty(name) ? applicationInfo.packageName : name) + "." + FILE_EXTENSION;
        FileChooser.saveFile(fragment, REQUEST_CODE, R.string.export_app_data, fileName, FILE_EXTENSION, FILE_EXTENSION);
    }

    @Override
    protected String getAction() {
        return ACTION_EXPORT_APP_DATA;
    }
}
