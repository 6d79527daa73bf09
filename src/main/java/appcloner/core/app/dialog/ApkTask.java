package appcloner.core.app.dialog;

import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.MainActivity;

import base.cloner.app.AppInfoHolder;
import helper.DialogUtils;

/**
 * The choices for the original APK embedded in a clone ("assets/appcloner/original.apk"): save it
 * to a file, share it, or add it to the original APKs, with or without the clone's settings. The
 * subclass does the work.
 */
public abstract class ApkTask {

    private final MainActivity mActivity;
    private final AppInfoHolder mAppInfoHolder;

    public ApkTask(MainActivity activity, AppInfoHolder appInfoHolder) {
        mActivity = activity;
        mAppInfoHolder = appInfoHolder;
    }

    public abstract void onSave();

    public abstract void onShare();

    public abstract void onAddToApks(boolean withSettings);

    public void show() {
        CharSequence[] items = {
                mActivity.getString(R.string.save),
                mActivity.getString(R.string.share),
                mActivity.getString(R.string.apk_task_add_to_apks),
                mActivity.getString(R.string.apk_task_add_to_apks_with_settings)
        };
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(getTitle())
                .setItems(items, (d, which) -> {
                    switch (which) {
                        case 0:
                            onSave();
                            break;
                        case 1:
                            onShare();
                            break;
                        case 2:
                            onAddToApks(false);
                            break;
                        default:
                            onAddToApks(true);
                            break;
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        DialogUtils.style(dialog);
    }

    /** "Extract original APK" followed by the app's label when it is known. */
    private String getTitle() {
        String title = mActivity.getString(R.string.extract_original_app);
        ApplicationInfo info = mAppInfoHolder.getApplicationInfo(mActivity);
        if (info != null && !TextUtils.isEmpty(info.name)) {
            title += ": " + info.name;
        }
        return title;
    }
}
