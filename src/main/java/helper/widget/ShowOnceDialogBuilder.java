package helper.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.TextViewCompat;

/**
 * A message shown only once. {@link #show()} displays the dialog when {@code prefKey} has not been
 * recorded yet and records it; later calls show nothing and return null. The note text is shown
 * in small type under the message.
 */
public class ShowOnceDialogBuilder extends AlertDialog.Builder {

    private final String mPrefKey;
    private final SharedPreferences mPreferences;

    public ShowOnceDialogBuilder(Context context, String prefKey, int noteTextRes) {
        super(context);
        mPrefKey = prefKey;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // getContext() is the builder's themed context, so the note follows the dialog's theme.
        Context themedContext = getContext();
        TextView noteView = new TextView(themedContext);
        TextViewCompat.setTextAppearance(noteView, androidx.appcompat.R.style.TextAppearance_AppCompat_Caption);
        noteView.setText(noteTextRes);
        // 24dp in pixels: at density 2.0 this is 48px at the sides and 24px on top.
        int padding = Math.round(24 * themedContext.getResources().getDisplayMetrics().density);
        noteView.setPadding(padding, padding / 2, padding, 0);
        // The custom view sits below the message.
        setView(noteView);
    }

    @Override
    public AlertDialog show() {
        // Only the stored flag decides, so all dialogs built with the same key share it.
        if (mPreferences.getBoolean(mPrefKey, false)) {
            return null;
        }
        // Recorded before showing, so the message counts as seen even when dismissed at once or
        // when show fails.
        mPreferences.edit().putBoolean(mPrefKey, true).apply();
        return super.show();
    }
}
