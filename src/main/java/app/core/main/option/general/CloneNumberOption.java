package app.core.main.option.general;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import app.core.main.option.api.Option;

import com.ralralor.appclones.CloneSettings;
import com.ralralor.appclones.R;
import com.ralralor.appclones.fragment.MyDetailFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Clone number: CloneSettings.cloneNumber, the batch range (fromCloneNumber, toCloneNumber,
 * enableBatchCloning and the batch tweaks), and whether each clone number keeps its own settings.
 * With settings per clone number, choosing another number saves the current settings and loads
 * the ones of that number.
 */
public class CloneNumberOption extends Option {
    /**
     * Set once; decides whether cloneNumber selects stored settings (onRowChange) and whether
     * turnOff resets it.
     */
    private final boolean individualCloneSettings;
    /**
     * Gets one entry per createRows call, so refresh enables or disables every switch row built so
     * far.
     */
    private final List<CheckBoxPreference> individualRows = new ArrayList<>();

    public CloneNumberOption(boolean individualCloneSettings) {
        super(R.string.pref_clone_number, 0, "cloneNumber");
        this.individualCloneSettings = individualCloneSettings;
        addField("enableBatchCloning", R.string.pref_enable_batch_cloning);
        addField("fromCloneNumber", R.string.pref_from_clone_number);
        addField("toCloneNumber", R.string.pref_to_clone_number);
        addField("batchAppendCloneNumber", R.string.pref_batch_append_clone_number);
        addField("batchSetBadge", R.string.pref_batch_set_badge);
        addField("batchChangeIconHue", R.string.pref_batch_change_icon_hue);
    }

    /** After the clone number comes the "settings per clone number" switch. */
    @Override
    protected List<Preference> createRows(Context context) {
        List<Preference> rows = super.createRows(context);
        CheckBoxPreference individualRow = new CheckBoxPreference(context);
        individualRow.setTitle(R.string.option_individual_clone_settings);
        individualRow.setKey(fieldName + ".individual");
        // Not stored as a preference; the checked state comes only from individualCloneSettings.
        individualRow.setPersistent(false);
        individualRow.setChecked(individualCloneSettings);
        individualRow.setOnPreferenceChangeListener((preference, newValue) -> {
            MyDetailFragment fragment = getFragment();
            // Screens without a per-number key cannot switch; returning false leaves the box as it
            // was.
            if (fragment == null || fragment.getIndividualCloneSettingsKey() == null) {
                return false;
            }
            boolean enabled = (Boolean) newValue;
            int cloneNumber = fragment.mCloneSettings.cloneNumber;
            // Enabling records the current number as the last one; disabling clears it.
            fragment.setIndividualCloneSettingsLastCloneNumber(enabled ? cloneNumber : null);
            // saves the settings and rebuilds the screen
            fragment.setIndividualCloneSettings(cloneNumber, enabled);
            return true;
        });
        individualRows.add(individualRow);
        // Index 1 puts the switch directly after the clone number row.
        rows.add(1, individualRow);
        return rows;
    }

    @Override
    protected boolean onRowChange(String path, Object value) {
        if (path.equals("cloneNumber") || path.equals("fromCloneNumber") || path.equals("toCloneNumber")) {
            int number;
            try {
                // Text that is empty or not a number becomes 0 and is rejected below, e.g. " 3 "
                // gives 3, "abc" gives 0.
                number = Integer.parseInt(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                number = 0;
            }
            if (number < 1) {
                showMessage(R.string.option_clone_number_invalid);
                return false;
            }
            // Returning false keeps the typed value out of the current settings; switchCloneNumber
            // sets cloneNumber on the newly loaded ones.
            if (path.equals("cloneNumber") && individualCloneSettings) {
                switchCloneNumber(number);
                return false;
            }
        }
        return true;
    }

    /** Saves this clone number's settings and shows the ones stored for the other number. */
    private void switchCloneNumber(int cloneNumber) {
        MyDetailFragment fragment = getFragment();
        // Same number: nothing to save or reload.
        if (fragment == null || fragment.mCloneSettings.cloneNumber == cloneNumber) {
            return;
        }
        // Save first, or edits made under the old number are lost when mCloneSettings is dropped.
        fragment.saveCloneSettings();
        // Set before loading, since loading picks the settings of the last clone number.
        fragment.setIndividualCloneSettingsLastCloneNumber(cloneNumber);
        // with no settings object, the fragment loads the ones of the last clone number
        fragment.mCloneSettings = null;
        fragment.loadCloneSettings();
        // Whatever number the loaded settings hold is replaced by the chosen one.
        fragment.mCloneSettings.cloneNumber = cloneNumber;
        fragment.onCloneSettingsLoaded();
    }

    /** A clone number other than 1, or batch cloning. */
    @Override
    public boolean isEnabled() {
        // No settings loaded counts as off.
        CloneSettings settings = getCloneSettings();
        return settings != null && (settings.cloneNumber != 1 || settings.enableBatchCloning);
    }

    /** With settings per clone number the number stays (it selects the settings). */
    @Override
    protected void turnOff() {
        setValue("enableBatchCloning", false);
        if (!individualCloneSettings) {
            setValue("cloneNumber", 1);
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        MyDetailFragment fragment = getFragment();
        if (fragment == null) {
            return;
        }
        // only screens that keep settings per clone number offer the switch
        boolean available = fragment.getIndividualCloneSettingsKey() != null;
        for (CheckBoxPreference individualRow : individualRows) {
            individualRow.setEnabled(available);
        }
    }
}
