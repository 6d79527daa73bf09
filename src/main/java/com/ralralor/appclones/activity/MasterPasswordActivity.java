/*
 * Shows a lock dialog that asks for the master password, a fingerprint, or both, based on default
 * shared preferences, and closes at once when neither is set. The OK button compares the typed
 * text with the stored password and sets mPasswordCorrect. A fingerprint match sets the same flag
 * and finishes. When the dialog is dismissed without a correct result, the whole task affinity is
 * finished, so the screens behind the lock close too. Fingerprint scans start in onCreate and
 * onRestart, stop in onStop, and restart themselves after errors through mHandler.
 */
package com.ralralor.appclones.activity;

import app.base.core.util.Logger;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import com.ralralor.appclones.R;

import helpers.ViewUtils;
import helpers.widget.EditTextDialogBuilder;

public class MasterPasswordActivity extends Activity {
    public static final String TAG = MasterPasswordActivity.class.getSimpleName();

    /**
     * Created with the activity on the main thread, so posted restarts run there; it holds only
     * delayed fingerprint restarts, which lets onStop drop them all with one call.
     */
    public final Handler mHandler = new Handler();

    /**
     * Read by the dismiss listener: false there means the lock was not passed and the whole
     * affinity is closed.
     */
    public boolean mPasswordCorrect;
    /**
     * Decided once in onCreate and true only when fingerprint hardware exists and
     * "unlock_using_fingerprint" is on; it gates every scan start.
     */
    public boolean mFingerprintEnabled;
    /**
     * Replaced by each new scan, so onStop cancels only the most recent one.
     */
    public CancellationSignal mCancellationSignal;

    // Used by the authentication callback to restart fingerprint authentication.
    public static void authenticateWithFingerprintOf(MasterPasswordActivity activity) {
        activity.authenticateWithFingerprint();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The fingerprint service exists from API 23, so on older devices, or if the lookup
        // throws, mFingerprintEnabled stays false and only the password is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                if ((fingerprintManager != null) && fingerprintManager.isHardwareDetected()) {
                    mFingerprintEnabled = prefs.getBoolean("unlock_using_fingerprint", false);
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }

        // A missing key gives null, which TextUtils.isEmpty treats the same as an empty password.
        final String masterPassword = prefs.getString("master_password", null);

        // With nothing to check, the activity finishes without a dialog, so the dismiss listener
        // never runs and the task is left open.
        if (TextUtils.isEmpty(masterPassword) && !mFingerprintEnabled) {
            finish();
            return;
        }

        EditTextDialogBuilder dialog = new EditTextDialogBuilder(this) {
            @Override
            public EditText createEditText() {
                EditText editText = super.createEditText();

                editText.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                // With only fingerprint configured, the field is hidden and the dialog shows just
                // the fingerprint icon.
                editText.setVisibility(TextUtils.isEmpty(masterPassword) ? View.GONE : View.VISIBLE);

                return editText;
            }

            @Override
            public void addExtraViews(LinearLayout layout) {
                if (mFingerprintEnabled) {
                    ImageView imageView = new ImageView(MasterPasswordActivity.this);
                    imageView.setImageResource(R.drawable.ic_fingerprint_black_48dp);
                    // The top margin separates the icon from the password field and is skipped
                    // when the field is hidden.
                    if (!TextUtils.isEmpty(masterPassword)) {
                        ViewUtils.setMarginTop(imageView, 24.0F);
                    }
                    layout.addView(imageView);
                }
            }
        };

        // Without a password there is no OK button, so the dialog is left by Cancel or a
        // fingerprint match. Example: stored "abc" and typed "abc" set the flag true; typed "abd"
        // sets it false.
        if (!TextUtils.isEmpty(masterPassword)) {
            dialog.setPositiveButton(android.R.string.ok, (dialogInterface, which) ->
                    mPasswordCorrect = TextUtils.equals(masterPassword, dialog.getInputText()));
        }

        // Not cancelable, so back and outside touches do not dismiss it. Cancel dismisses with the
        // flag still false, and the listener then finishes the affinity. The dismiss listener is
        // set on the AlertDialog that show() returns.
        dialog.setTitle(R.string.enter_master_password)
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .show()
                .setOnDismissListener(dialogInterface -> {
                    Logger.debug(TAG, "onDismiss; mPasswordCorrect: " + mPasswordCorrect);
                    // The OK listener runs before the dialog dismisses, so this check already sees
                    // the result of the password comparison.
                    if (!mPasswordCorrect) {
                        ActivityCompat.finishAffinity(this);
                    }
                    finish();
                });

        // Scanning starts only after the dialog is on screen, and runs alongside the password
        // field.
        if (mFingerprintEnabled) {
            authenticateWithFingerprint();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // onStop cancelled the previous scan and its pending restarts, so each return to the
        // screen needs a new one.
        if (mFingerprintEnabled) {
            authenticateWithFingerprint();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the scan and its restarts while the lock is not shown; onRestart scans again.
        mHandler.removeCallbacksAndMessages(null);
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void authenticateWithFingerprint() {
        try {
            // Reached only when mFingerprintEnabled is true, which is set only on API 23 and
            // above, matching the TargetApi annotation.
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

            FingerprintManager.AuthenticationCallback callback = new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    Logger.debug(TAG, "onAuthenticationError; errorCode: " + errorCode
                            + ", errString: " + errString);
                    // The scan is restarted one second after every error, so fingerprint listening
                    // continues until success, except after a cancel (onStop) or a lockout that
                    // only a device unlock ends.
                    if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED
                            && errorCode != FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
                        // The delay is 1000 ms, and the post goes through mHandler so onStop can
                        // remove it before it fires.
                        mHandler.postDelayed(() -> authenticateWithFingerprintOf(MasterPasswordActivity.this), 1000);
                    }
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    Logger.debug(TAG, "onAuthenticationSucceeded; ");
                    // The flag is set before finish(), so a later dismiss callback sees a passed
                    // lock.
                    mPasswordCorrect = true;
                    finish();
                }

                @Override
                public void onAuthenticationFailed() {
                    // A finger that does not match only logs; the scan keeps listening, and no
                    // restart is posted.
                    Logger.debug(TAG, "onAuthenticationFailed; ");
                }
            };
            // No crypto object and no handler, so callbacks arrive on the main looper; onStop
            // cancels the scan through the signal.
            mCancellationSignal = new CancellationSignal();
            fingerprintManager.authenticate(null, mCancellationSignal, 0, callback, null);
        } catch (Exception e) {
            // Any failure, such as a null manager, is logged and leaves no scan running; the
            // password field still works.
            Logger.error(TAG, e);
        }
    }
}
