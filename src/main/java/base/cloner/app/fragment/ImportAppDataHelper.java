/*
 * Starts the restore of a clone's data. A picker for an existing ".data" file opens, and the
 * picked document reaches the clone under ACTION_IMPORT_APP_DATA through the base class's result
 * handling.
 */
package base.cloner.app.fragment;

import app.core.main.util.FileChooser;
import base.cloner.app.util.AppDataHelper;

import android.content.pm.ApplicationInfo;

import androidx.fragment.app.Fragment;

import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.MainActivity;

/**
 * Restores a clone's data from a ".data" file the user picks; the clone's data folder is
 * overwritten.
 */
public class ImportAppDataHelper extends AppDataHelper {
    public static final String ACTION_IMPORT_APP_DATA = "com.ralralor.appclones.action.IMPORT_APP_DATA";

    public ImportAppDataHelper(Fragment fragment, MainActivity activity, ApplicationInfo applicationInfo,
                               ApplicationInfo targetApplicationInfo) {
        super(fragment, activity, applicationInfo, targetApplicationInfo);
        // Makes the toast shown after the hand-over report an import rather than an export.
        mode = AppDataMode.IMPORT;
    }

    @Override
    public void importData() {
        // The picker's result comes back to the fragment under REQUEST_CODE.
        FileChooser.openFile(fragment, REQUEST_CODE, R.string.import_app_data, FILE_EXTENSION);
    }

    @Override
    public void exportData(String name) {
        throw new UnsupportedOperationException("ImportAppDataHelper only imports");
    }

    @Override
    protected String getAction() {
        return ACTION_IMPORT_APP_DATA;
    }
}
