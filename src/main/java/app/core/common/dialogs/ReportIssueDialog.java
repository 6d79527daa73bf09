/*
 * The dialog's views are built in code: one radio button per Issue value, each tagged with its
 * Issue, then a comment field, all inside a scroll view. OK stays disabled until a button is
 * checked. On OK the checked button's Issue and the trimmed comment go to send. send calls
 * onReportIssue on a new thread and posts any failure toast back to the main thread.
 */
package app.core.common.dialogs;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ralralor.appclones.AppIssues;
import com.ralralor.appclones.R;

import app.base.core.util.Logger;
import helper.DialogUtils;

/**
 * Lets the user report a problem with a clone: one {@link AppIssues.Issue} and an optional comment.
 * OK (enabled once an issue is chosen) runs {@link #onReportIssue} on a worker thread, because the
 * report goes over the network; a failure is shown as an error toast.
 */
public abstract class ReportIssueDialog {
    public static final String TAG = ReportIssueDialog.class.getSimpleName();

    private final Activity mActivity;
    private final ApplicationInfo mApplicationInfo;

    public ReportIssueDialog(Activity activity, ApplicationInfo applicationInfo) {
        mActivity = activity;
        mApplicationInfo = applicationInfo;
    }

    /** Sends the report; runs off the UI thread and may throw. */
    public abstract void onReportIssue(AppIssues.Issue issue, String comment);

    public AlertDialog show() {
        // 20 dp in pixels: at density 2.0 this gives 40 px at the sides and 20 px at the top.
        int padding = Math.round(20 * mActivity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(mActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding / 2, padding, 0);

        final AppIssues.Issue[] issues = AppIssues.Issue.values();
        final RadioGroup radioGroup = new RadioGroup(mActivity);
        for (int i = 0; i < issues.length; i++) {
            RadioButton radioButton = new RadioButton(mActivity);
            // A unique id lets the RadioGroup keep a single button checked and report it through
            // getCheckedRadioButtonId.
            radioButton.setId(View.generateViewId());
            // The tag carries the Issue itself, so the OK handler reads it back without an index
            // lookup.
            radioButton.setTag(issues[i]);
            radioButton.setText(issues[i].getLabelResId());
            radioGroup.addView(radioButton);
        }
        layout.addView(radioGroup);

        final EditText commentText = new EditText(mActivity);
        commentText.setHint(R.string.report_issue_comment_hint);
        layout.addView(commentText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scrollView = new ScrollView(mActivity);
        scrollView.addView(layout);

        CharSequence label = mApplicationInfo.loadLabel(mActivity.getPackageManager());
        final AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getString(R.string.report_issue) + ": " + label)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    // With nothing checked the id is View.NO_ID, findViewById returns null and no
                    // report is sent.
                    RadioButton checked = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                    if (checked != null) {
                        send((AppIssues.Issue) checked.getTag(), commentText.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        DialogUtils.style(dialog);

        // getButton gives the button only once the dialog is shown, so this must follow show();
        // the listener then enables OK as soon as a button is checked.
        final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setEnabled(false);
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> okButton.setEnabled(checkedId != View.NO_ID));
        return dialog;
    }

    private void send(final AppIssues.Issue issue, final String comment) {
        // Made on the caller's thread but bound to the main looper, so the failure toast is shown
        // on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                onReportIssue(issue, comment);
            } catch (Exception e) {
                Logger.error(TAG, e);
                // The message is the failure label followed by the exception's message.
                handler.post(() -> Toast.makeText(mActivity.getApplicationContext(),
                        mActivity.getString(R.string.toast_report_app_issue_failed) + ": " + e.getMessage(),
                        Toast.LENGTH_LONG).show());
            }
        }, "ReportIssue").start();
    }
}
