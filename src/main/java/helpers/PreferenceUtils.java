package helpers;

import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/** Helpers for framework (android.preference) preference trees. */
public final class PreferenceUtils {

    private PreferenceUtils() {}

    /** Adds the preference at the end of the group (or at its order, when one is set). */
    public static void addPreference(Preference preference, PreferenceGroup group) {
        group.addPreference(preference);
    }

    /**
     * Removes the preference wherever it sits below {@code root}, in nested groups too. A null
     * preference, or one that is not in the tree, is ignored.
     */
    public static void removePreference(PreferenceGroup root, Preference preference) {
        if (root == null || preference == null) {
            return;
        }
        // Only the group that directly holds the preference can remove it, hence the search for
        // that group.
        PreferenceGroup parent = findParent(root, preference);
        if (parent != null) {
            parent.removePreference(preference);
        }
    }

    /** The group that directly holds {@code child}, searching below {@code root}; null if none. */
    public static PreferenceGroup findParent(PreferenceGroup root, Preference child) {
        // Depth-first, returning the first group found. Matching is by identity (==), not
        // equals().
        for (int i = 0, count = root.getPreferenceCount(); i < count; i++) {
            Preference preference = root.getPreference(i);
            if (preference == child) {
                return root;
            }
            if (preference instanceof PreferenceGroup) {
                PreferenceGroup parent = findParent((PreferenceGroup) preference, child);
                if (parent != null) {
                    return parent;
                }
            }
        }
        return null;
    }

    /** Shows the preference's current title in the given colour. */
    public static void setTitleColor(Preference preference, int color) {
        // Colours the title as it is now. A later setTitle replaces the text and the colour with
        // it.
        preference.setTitle(colored(preference.getTitle(), color));
    }

    /** Shows the preference's current summary in the given colour. */
    public static void setSummaryColor(Preference preference, int color) {
        preference.setSummary(colored(preference.getSummary(), color));
    }

    private static CharSequence colored(CharSequence text, int color) {
        // A null title or summary stays null.
        if (text == null) {
            return null;
        }
        SpannableString spannable = new SpannableString(text);
        // INCLUSIVE_INCLUSIVE also colours text that is later inserted at either end.
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return spannable;
    }
}
