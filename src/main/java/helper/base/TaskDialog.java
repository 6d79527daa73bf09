package helper.base;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.ralralor.appclones.R;

import helper.DialogUtils;

/**
 * A prompt that offers one action. "Open" runs {@link #onAction()}; "Don't show again" stores
 * {@code key} in the default preferences, after which {@link #show()} shows nothing (and does not
 * run the action either).
 */
public abstract class TaskDialog extends AlertDialog.Builder {

    private final String mKey;
    private final SharedPreferences mPreferences;

    public TaskDialog(Activity activity, String key) {
        super(activity);
        mKey = key;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Any button closes the dialog; only this one runs the action.
        setPositiveButton(R.string.open, (dialog, which) -> onAction());
        setNegativeButton(android.R.string.cancel, null);
        // Only this button records the key. Cancel or dismissing leaves it unset, so the prompt
        // comes back next time.
        setNeutralButton(R.string.do_not_show_again, (dialog, which) ->
                mPreferences.edit().putBoolean(mKey, true).apply());
    }

    public abstract void onAction();

    /** Shows the prompt, or returns null when the user turned it off. */
    @Override
    public AlertDialog show() {
        // When the key is set, neither the dialog nor the action runs, and callers get null.
        if (mPreferences.getBoolean(mKey, false)) {
            return null;
        }
        AlertDialog dialog = super.show();
        // Styled after super.show because the buttons and message views exist only once the dialog
        // is shown.
        DialogUtils.style(dialog);
        return dialog;
    }
}
