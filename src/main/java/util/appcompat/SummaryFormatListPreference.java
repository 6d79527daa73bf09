package util.appcompat;

import android.content.Context;
import android.preference.ListPreference;

/**
 * A ListPreference whose summary is a format: "%s" is replaced by the selected entry (an empty
 * text when nothing is selected), the same on every API level, and refreshed when the value
 * changes.
 */
public class SummaryFormatListPreference extends ListPreference {

    private String mSummaryFormat;

    public SummaryFormatListPreference(Context context) {
        super(context);
    }

    @Override
    public void setSummary(CharSequence summary) {
        // Keeps the raw text as the format. Null turns formatting off and the plain summary is
        // used.
        mSummaryFormat = summary != null ? summary.toString() : null;
        super.setSummary(summary);
    }

    @Override
    public CharSequence getSummary() {
        if (mSummaryFormat == null) {
            return super.getSummary();
        }
        CharSequence entry = getEntry();
        // The summary must be a valid format string. An empty string takes the place of a missing
        // entry.
        return String.format(mSummaryFormat, entry != null ? entry : "");
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // Redraws the row so the summary shows the new entry.
        notifyChanged();
    }
}
