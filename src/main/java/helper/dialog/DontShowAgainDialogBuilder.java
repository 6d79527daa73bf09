package helper.dialog;

import android.app.Activity;

import common.preference.DoNotShowAgainDialogBuilder;

/** A {@link DoNotShowAgainDialogBuilder} opened from an activity. */
public class DontShowAgainDialogBuilder extends DoNotShowAgainDialogBuilder {

    public DontShowAgainDialogBuilder(Activity activity, String prefKey, int checkboxTextRes) {
        super(activity, prefKey, checkboxTextRes);
    }
}
