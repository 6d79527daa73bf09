/*
 * Builds the password dialog by hand: two password fields and a fingerprint checkbox in a padded
 * vertical layout, shown in an AlertDialog. The OK listener is attached to the button after
 * show(). It validates the input, writes only valid input to the default preferences in one editor
 * apply, and then dismisses the dialog. hasFingerprintHardware decides whether the checkbox is
 * shown. A hidden checkbox counts as unchecked, so on a device with no detected sensor an empty
 * password is always rejected.
 */
package app.base.core.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.ralralor.appclones.R;

import app.base.core.util.Logger;
import helper.DialogUtils;

/**
 * Sets the master password that MasterPasswordActivity asks for when the app opens (default
 * preference "master_password"), and, on devices with a fingerprint sensor, fingerprint unlock
 * ("unlock_using_fingerprint"). The password must be typed twice; it may be empty only when
 * fingerprint unlock is chosen. The dialog stays open while the input is wrong.
 */
public class MasterPasswordDialog {
    public static final String TAG = MasterPasswordDialog.class.getSimpleName();
    public static final String KEY_MASTER_PASSWORD = "master_password";
    public static final String KEY_UNLOCK_USING_FINGERPRINT = "unlock_using_fingerprint";

    private final Activity mActivity;

    public MasterPasswordDialog(Activity activity) {
        mActivity = activity;
    }

    public Dialog show() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

        // This converts 20 dp to pixels. On a density 2.0 screen, padding is 40 px at the sides,
        // 20 px at the top and none at the bottom.
        int padding = Math.round(20 * mActivity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(mActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding / 2, padding, 0);

        final EditText passwordText = newPasswordField(R.string.master_password_hint);
        final EditText repeatText = newPasswordField(R.string.master_password_repeat_hint);
        layout.addView(passwordText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(repeatText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final CheckBox fingerprintCheckBox = new CheckBox(mActivity);
        fingerprintCheckBox.setText(R.string.unlock_using_fingerprint);
        // The box starts from the stored choice, so reopening the dialog shows the current
        // setting. The password fields always start empty.
        fingerprintCheckBox.setChecked(preferences.getBoolean(KEY_UNLOCK_USING_FINGERPRINT, false));
        fingerprintCheckBox.setVisibility(hasFingerprintHardware() ? View.VISIBLE : View.GONE);
        layout.addView(fingerprintCheckBox);

        // Passing null still creates the OK button, and the listener below then takes it over.
        final AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.pref_master_password)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        DialogUtils.style(dialog);

        // Set after show(), so a wrong input does not close the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String password = passwordText.getText().toString();
            // A hidden box can still hold a checked state loaded from the preferences, so
            // visibility is tested first. For example, a stored true on a device whose sensor is
            // not detected counts as false.
            boolean fingerprint = fingerprintCheckBox.getVisibility() == View.VISIBLE && fingerprintCheckBox.isChecked();
            if (TextUtils.isEmpty(password) && !fingerprint) {
                passwordText.setError(mActivity.getString(R.string.master_password_empty));
                return;
            }
            // The two fields are compared exactly as typed, without trimming. With fingerprint
            // chosen, two empty fields pass this check and lead to removal of the stored password.
            if (!password.equals(repeatText.getText().toString())) {
                repeatText.setError(mActivity.getString(R.string.master_password_mismatch));
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            // An empty password is removed rather than stored as an empty string, so the
            // preference is absent when only fingerprint unlock is used.
            if (TextUtils.isEmpty(password)) {
                editor.remove(KEY_MASTER_PASSWORD);
            } else {
                editor.putString(KEY_MASTER_PASSWORD, password);
            }
            // The fingerprint choice is written even when false, so unchecking the box replaces an
            // earlier true.
            editor.putBoolean(KEY_UNLOCK_USING_FINGERPRINT, fingerprint);
            editor.apply();
            dialog.dismiss();
        });
        return dialog;
    }

    private EditText newPasswordField(int hintRes) {
        EditText field = new EditText(mActivity);
        // The password variation masks the typed characters, and it only takes effect together
        // with TYPE_CLASS_TEXT.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setSingleLine(true);
        field.setHint(hintRes);
        return field;
    }

    private boolean hasFingerprintHardware() {
        // FingerprintManager exists only from Android M, so older devices report no sensor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        // Any exception from the service lookup or the hardware query is logged and counts as no
        // sensor, which only hides the checkbox.
        try {
            FingerprintManager fingerprintManager = (FingerprintManager) mActivity.getSystemService(Activity.FINGERPRINT_SERVICE);
            return fingerprintManager != null && fingerprintManager.isHardwareDetected();
        } catch (Exception e) {
            Logger.error(TAG, e);
            return false;
        }
    }
}
