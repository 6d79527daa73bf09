package base.cloner.app.util;

import app.base.core.util.Logger;
import app.core.main.ApkPaths;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ralralor.appclones.CloneSettings;
import com.ralralor.appclones.R;

import java.io.File;

/**
 * Moves a clone's private data to or from a file the user picks. Only the clone can read and
 * write its own data folder, so this app opens the picker (from the fragment, request code
 * {@link #REQUEST_CODE}) and hands the picked document to the clone: an explicit broadcast to
 * the clone's package with the document URI, which the clone's runtime writes the archive to
 * (export) or restores from (import).
 */
public abstract class AppDataHelper {
    public static final String TAG = AppDataHelper.class.getSimpleName();

    /** ClonedAppsMasterFragment.REQUEST_CODE_EXPORT_IMPORT_APP_DATA. */
    public static final int REQUEST_CODE = 1;
    public static final String FILE_EXTENSION = "data";
    public static final String EXTRA_URI = "uri";

    public enum AppDataMode {
        IMPORT, EXPORT
    }

    /**
     * Null until a subclass constructor sets it.
     */
    public AppDataMode mode;
    public final Activity activity;
    /** The clone the data belongs to. */
    public final ApplicationInfo applicationInfo;
    protected final Fragment fragment;
    /** The clone that writes or reads the data file. */
    protected final ApplicationInfo targetApplicationInfo;

    protected AppDataHelper(Fragment fragment, Activity activity, ApplicationInfo applicationInfo,
                            ApplicationInfo targetApplicationInfo) {
        this.fragment = fragment;
        this.activity = activity;
        this.applicationInfo = applicationInfo;
        this.targetApplicationInfo = targetApplicationInfo;
    }

    /**
     * True when the clone is installed and was built with data export/import. Otherwise a
     * dialog asks to update the clone first.
     */
    public boolean prepare() {
        try {
            // Throws NameNotFoundException when the clone is not installed; that path ends in the
            // dialog below.
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(targetApplicationInfo.packageName, 0);
            // The settings come from the installed APK itself, so a clone built before the option
            // was enabled is refused until rebuilt.
            CloneSettings cloneSettings = ApkPaths.readCloneSettings(activity, new File(info.publicSourceDir));
            if (cloneSettings != null && cloneSettings.appDataExportImport) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, e);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        // Reached on every failure: not installed, unreadable APK, no settings, or the option off.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.app_data_not_supported)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return false;
    }

    /**
     * Opens the picker for the file to import.
     */
    public abstract void importData() throws Exception;

    /**
     * Opens the picker for the file to export to.
     *
     * @param name the default file name without extension; null for the package name
     */
    public abstract void exportData(String name) throws Exception;

    /**
     * The broadcast action the clone acts on.
     */
    protected abstract String getAction();

    /**
     * Hands the picked document to the clone; a cancelled picker does nothing.
     */
    public void handleActivityResult(int resultCode, Intent data) {
        // A cancelled picker can return a null intent.
        Uri uri = data != null ? data.getData() : null;
        if (resultCode != Activity.RESULT_OK || uri == null) {
            return;
        }
        String packageName = targetApplicationInfo.packageName;
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // The URI goes in an extra, not the intent data, so the explicit grant to the package is
        // what gives the clone read and write access.
        activity.grantUriPermission(packageName, uri, flags);
        Intent intent = new Intent(getAction());
        // The broadcast is explicit, so only the target clone gets it.
        intent.setPackage(packageName);
        intent.putExtra(EXTRA_URI, uri);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets a clone that was never started or was force-stopped
        // receive it.
        intent.addFlags(flags | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        activity.sendBroadcast(intent);
        Logger.debug(TAG, "handleActivityResult; mode: " + mode + ", packageName: " + packageName + ", uri: " + uri);
        // The toast only says the request was sent; the export or restore itself is up to the
        // clone.
        Toast.makeText(activity, mode == AppDataMode.EXPORT ? R.string.app_data_export_sent
                : R.string.app_data_import_sent, Toast.LENGTH_LONG).show();
    }
}
