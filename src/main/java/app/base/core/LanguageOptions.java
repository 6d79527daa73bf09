package app.base.core;

import android.content.Context;
import android.content.res.Resources;
import android.preference.ListPreference;

import com.ralralor.appclones.R;

import java.util.Locale;

/**
 * Fills the language setting: "System default" (value "") followed by the languages the app is
 * translated into (the language tags in R.array.app_language_tags), each named in its own
 * language. The chosen value is the tag handed to LocaleHelper.setLanguage.
 */
public final class LanguageOptions {

    private LanguageOptions() {}

    public static void populate(Context context, ListPreference preference) {
        Resources resources = context.getResources();
        String[] tags = resources.getStringArray(R.array.app_language_tags);
        // Both arrays have one more slot than the tags, because index 0 is the system default.
        CharSequence[] entries = new CharSequence[tags.length + 1];
        CharSequence[] values = new CharSequence[tags.length + 1];
        entries[0] = context.getString(R.string.language_system_default);
        values[0] = "";
        for (int i = 0; i < tags.length; i++) {
            Locale locale = Locale.forLanguageTag(tags[i]);
            // Each language is named in its own locale. A tag Locale cannot name gives an empty
            // name, so the raw tag is shown instead.
            String name = locale.getDisplayName(locale);
            // capitalised as a menu entry: "español" becomes "Español"
            entries[i + 1] = name.isEmpty() ? tags[i] : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
            values[i + 1] = tags[i];
        }
        preference.setEntries(entries);
        preference.setEntryValues(values);
        // With nothing stored yet, "System default" is selected, so the summary shows an entry.
        if (preference.getValue() == null) {
            preference.setValue("");
        }
        // "%s" makes the ListPreference show the chosen entry as its summary.
        preference.setSummary("%s");
    }
}
