/*
 * Builds an alert dialog titled with the app's name whose message is five label and value pairs,
 * each label in bold on its own line with its value on the next, and the pairs separated by blank
 * lines. All values are passed in except the size, which is read from the APK file when the dialog
 * is shown.
 */
package app.core.main.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Formatter;
import android.text.style.StyleSpan;

import androidx.appcompat.app.AlertDialog;

import com.ralralor.appclones.R;

import java.io.File;

/**
 * Facts about the app shown in the settings header: package name, version, APK file, its size and
 * whether the app is an app bundle (split APKs).
 */
public class AppInfoDialog {

    private final Activity mActivity;
    private final String mApkFilePath;
    private final String mName;
    private final boolean mAppBundle;
    private final String mPackageName;
    private final String mVersionName;
    private final int mVersionCode;

    public AppInfoDialog(Activity activity, String apkFilePath, String name, boolean appBundle,
                         String packageName, String versionName, int versionCode) {
        mActivity = activity;
        mApkFilePath = apkFilePath;
        mName = name;
        mAppBundle = appBundle;
        mPackageName = packageName;
        mVersionName = versionName;
        mVersionCode = versionCode;
    }

    public Dialog show() {
        SpannableStringBuilder message = new SpannableStringBuilder();
        addLine(message, R.string.app_info_package_name, mPackageName);
        // The version name and code are joined into one value, e.g. "2.1" and 21 give "2.1 (21)".
        // Because of this, the unknown fallback in addLine never applies to this line.
        addLine(message, R.string.app_info_version, mVersionName + " (" + mVersionCode + ")");
        addLine(message, R.string.app_info_apk_file, mApkFilePath);
        // A size is shown only when a path was given and it names an existing regular file.
        // Otherwise, such as with no path or a missing file, the unknown string is shown.
        File apkFile = mApkFilePath != null ? new File(mApkFilePath) : null;
        String size = apkFile != null && apkFile.isFile()
                ? Formatter.formatFileSize(mActivity, apkFile.length())
                : mActivity.getString(R.string.unknown);
        addLine(message, R.string.app_info_apk_size, size);
        addLine(message, R.string.title_app_bundle, mActivity.getString(mAppBundle ? android.R.string.yes : android.R.string.no));

        return new AlertDialog.Builder(mActivity)
                .setTitle(mName)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Appends one label and value pair. The separator goes before every pair except the first, so
     * the message has no leading blank lines.
     */
    private void addLine(SpannableStringBuilder message, int labelRes, String value) {
        if (message.length() > 0) {
            message.append("\n\n");
        }
        // The start is taken before the label is appended so that the bold span covers exactly the
        // label. SPAN_EXCLUSIVE_EXCLUSIVE keeps the newline and value appended next from growing
        // the span.
        int start = message.length();
        message.append(mActivity.getString(labelRes));
        message.setSpan(new StyleSpan(Typeface.BOLD), start, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.append("\n").append(value != null ? value : mActivity.getString(R.string.unknown));
    }
}
