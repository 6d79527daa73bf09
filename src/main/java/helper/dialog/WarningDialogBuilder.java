package helper.dialog;

import android.content.Context;

import common.preference.DoNotShowAgainDialogBuilder;

/** A warning that can be turned off; once off, its confirmed action runs without asking. */
public class WarningDialogBuilder extends DoNotShowAgainDialogBuilder {

    public WarningDialogBuilder(Context context, String prefKey, int checkboxTextRes) {
        super(context, prefKey, checkboxTextRes);
    }
}
