/*
 * Builds and shows an alert dialog with a title, a message and an OK button. When a URL is given,
 * it also adds a neutral button that opens that URL in a viewing app; everything happens in one
 * call to show().
 */
package app.core.main.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.ralralor.appclones.R;

import app.base.core.util.Logger;
import helper.DialogUtils;

/**
 * A notice with a title, a message and OK, mostly shown instead of a premium feature. When a URL
 * is given, a "more" button opens it in the browser.
 */
public class InfoDialog {
    public static final String TAG = InfoDialog.class.getSimpleName();

    private final Activity mActivity;
    private final int mTitleRes;
    private final int mMessageRes;
    /**
     * Null means the dialog gets no neutral button.
     */
    private final String mMoreInfoUrl;

    public InfoDialog(Activity activity, int titleRes, int messageRes, @Nullable String moreInfoUrl) {
        mActivity = activity;
        mTitleRes = titleRes;
        mMessageRes = messageRes;
        mMoreInfoUrl = moreInfoUrl;
    }

    public AlertDialog show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(mTitleRes)
                .setMessage(mMessageRes)
                .setPositiveButton(android.R.string.ok, null);
        if (mMoreInfoUrl != null) {
            builder.setNeutralButton(R.string.more, (dialog, which) -> {
                try {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mMoreInfoUrl)));
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            });
        }
        AlertDialog dialog = builder.show();
        // The styling is applied to the dialog that is already showing.
        DialogUtils.style(dialog);
        return dialog;
    }
}
