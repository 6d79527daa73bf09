package common.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import helper.DialogUtils;

/**
 * A dialog with a "do not show again" check box under its message. Confirming with the box ticked
 * stores {@code prefKey = true} in the default preferences. Once stored, {@link #show()} shows
 * nothing and runs the positive action at once (with a null dialog), so the confirmed action still
 * happens.
 */
public class DoNotShowAgainDialogBuilder extends AlertDialog.Builder {

    private final String mPrefKey;
    private final SharedPreferences mPreferences;
    private final CheckBox mCheckBox;
    private DialogInterface.OnClickListener mPositiveListener;

    public DoNotShowAgainDialogBuilder(Context context, String prefKey, int checkboxTextRes) {
        super(context);
        mPrefKey = prefKey;
        // The flag lives in the default preferences, so every builder given the same prefKey
        // shares it.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // getContext() is the builder's themed context, so the check box follows the dialog theme.
        Context themedContext = getContext();
        mCheckBox = new CheckBox(themedContext);
        mCheckBox.setText(checkboxTextRes);
        FrameLayout container = new FrameLayout(themedContext);
        // 20 dp at the sides, 10 dp on top and none below. At density 2 that is 40 px and 20 px.
        int padding = Math.round(20 * themedContext.getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(mCheckBox);
        setView(container);
    }

    /** True when the user has asked not to see this dialog again. */
    public boolean isSuppressed() {
        return mPreferences.getBoolean(mPrefKey, false);
    }

    @Override
    public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        mPositiveListener = listener;
        // The caller's listener is wrapped so the tick is stored before it runs. Only the last
        // listener set is kept.
        return super.setPositiveButton(textId, this::onPositive);
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mPositiveListener = listener;
        return super.setPositiveButton(text, this::onPositive);
    }

    private void onPositive(DialogInterface dialog, int which) {
        if (mCheckBox.isChecked()) {
            // Only the positive button stores the flag; dismissing some other way with the box
            // ticked stores nothing. apply() writes in the background.
            mPreferences.edit().putBoolean(mPrefKey, true).apply();
        }
        if (mPositiveListener != null) {
            mPositiveListener.onClick(dialog, which);
        }
    }

    /**
     * Shows the dialog, or, when it is suppressed, runs the positive action directly and returns
     * null.
     */
    @Override
    public AlertDialog show() {
        if (isSuppressed()) {
            if (mPositiveListener != null) {
                // The listener receives a null dialog here, so it must not use its dialog
                // argument.
                mPositiveListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
            }
            // Callers of show() must allow a null result.
            return null;
        }
        AlertDialog dialog = super.show();
        DialogUtils.style(dialog);
        return dialog;
    }
}
