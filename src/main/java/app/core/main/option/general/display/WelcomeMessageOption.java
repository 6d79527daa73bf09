package app.core.main.option.general.display;

import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.text.Html;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.HtmlEditorActivity;

/**
 * Welcome message: CloneSettings.welcomeMessageHtml, edited in HtmlEditorActivity, with
 * welcomeMessageMode and welcomeMessageDelay.
 */
public class WelcomeMessageOption extends Option {
    /**
     * Results are matched on this code, so it must differ from other request codes started from
     * the same screen.
     */
    public static final int REQUEST_CODE = 13;

    public WelcomeMessageOption() {
        super(R.string.pref_welcome_message_html, PREMIUM | RUNTIME, "welcomeMessageHtml");
        addField("welcomeMessageMode", R.string.pref_welcome_message_mode);
        addField("welcomeMessageDelay", R.string.pref_welcome_message_delay);
    }

    /** The message row opens the HTML editor with the current message. */
    @Override
    protected boolean onEditorRequested(String path, EditTextPreference preference) {
        // Only the main message row opens the HTML editor. Returning false leaves the mode and
        // delay rows to their usual editing.
        if (!fieldName.equals(path)) {
            return false;
        }
        Context context = getContext();
        Intent intent = new Intent(context, HtmlEditorActivity.class);
        intent.putExtra("title", context.getString(titleRes));
        // With no message set, the extra carries null.
        intent.putExtra("html", (String) getValue(getCloneSettings(), fieldName));
        startActivityForResult(intent, REQUEST_CODE);
        return true;
    }

    /** The edited message from HtmlEditorActivity (result OK only); an empty one removes it. */
    public void onActivityResult(Intent data) {
        // Without data or loaded settings there is nothing to store.
        if (data == null || getCloneSettings() == null) {
            return;
        }
        String html = data.getStringExtra("html");
        // Markup with no visible text, such as "<p> </p>", counts as empty and is stored as null.
        setValue(fieldName, html == null || toText(html).isEmpty() ? null : html);
        onChanged();
    }

    /** The message row shows the message's text, not its markup. */
    @Override
    protected CharSequence getSummary(String path, Object value, CharSequence summary) {
        if (fieldName.equals(path) && value instanceof String) {
            String text = toText((String) value);
            // A blank message gives a null summary rather than an empty string.
            return text.isEmpty() ? null : text;
        }
        return super.getSummary(path, value, summary);
    }

    @SuppressWarnings("deprecation")
    private static String toText(String html) {
        // Paragraph tags leave trailing newlines in the text, which trim removes.
        return Html.fromHtml(html).toString().trim();
    }
}
