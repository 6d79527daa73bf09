package shared.base.app.dialog;

import android.content.DialogInterface;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import helper.DialogUtils;

/** Finishes a message dialog whose builder already has its title. */
public final class MessageDialogs {

    private MessageDialogs() {}

    /** Sets the message and the positive button, shows the dialog and styles it. */
    public static void showDialog(AlertDialog.Builder builder, String message, int positiveRes,
                                  @Nullable DialogInterface.OnClickListener positive) {
        // A null positive listener still gives a button; it just closes the dialog. Styling
        // happens only after show().
        AlertDialog dialog = builder
                .setMessage(message)
                .setPositiveButton(positiveRes, positive)
                .show();
        DialogUtils.style(dialog);
    }
}
