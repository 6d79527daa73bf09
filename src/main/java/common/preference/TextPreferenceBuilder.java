package common.preference;

import android.content.Context;
import android.preference.EditTextPreference;

import androidx.annotation.NonNull;

import common.PreferenceBuilder;

/**
 * A PreferenceBuilder with a title from a resource whose text rows are
 * CustomEditTextPreferences.
 */
public class TextPreferenceBuilder extends PreferenceBuilder {
    public TextPreferenceBuilder(Context context, int titleRes) {
        super(context);
        // getText keeps any styling in the title resource.
        title = context.getText(titleRes);
    }

    @Override
    @NonNull
    public EditTextPreference createEditTextPreference() {
        // The dialog of these rows can be opened from outside and puts the cursor at the end of
        // the text.
        return new CustomEditTextPreference(context);
    }
}
