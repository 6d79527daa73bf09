package app.core.main.ui.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.ralralor.appclones.R;
import com.ralralor.appclones.fragment.MyDetailFragment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.core.main.ApkPaths;
import app.core.main.option.OptionRegistry;
import app.core.main.option.api.Option;
import common.JsonPreferences;
import common.PreferenceListFragment;
import helper.DialogUtils;

/**
 * The first row of the starred-options category. With a registry, clicking it lists every option
 * of the registry, sorted by title, to tick the ones to star; the choice is stored (default
 * preference {@link ApkPaths#PREF_STARRED_OPTIONS}, option names) and the settings screen rebuilds
 * its starred category. Its summary says whether any option is starred. With no registry (the
 * app does not support modding options) it is a plain notice that starring is not available.
 */
public class StarredOptionsHeaderPreference extends Preference {

    private final OptionRegistry mOptions;

    public StarredOptionsHeaderPreference(Context context, @Nullable OptionRegistry options) {
        super(context);
        mOptions = options;
        // Not persistent: onClick stores the choice itself under PREF_STARRED_OPTIONS, not under a
        // key of this row.
        setPersistent(false);
        // Order -1 keeps this row ahead of the starred options in the category.
        setOrder(-1);
        if (options == null) {
            setSelectable(false);
            setSummary(R.string.starred_options_unavailable);
        } else {
            setTitle(R.string.starred_options_choose);
            // Only stars on options of this registry count, so names starred for other apps do not
            // change the summary.
            setSummary(getStarredNames().isEmpty() ? R.string.starred_options_none : R.string.starred_options_sorted);
        }
    }

    private JsonPreferences getPreferences() {
        return new JsonPreferences(PreferenceManager.getDefaultSharedPreferences(getContext()));
    }

    /**
     * The stored starred names that belong to options of this registry.
     */
    private Set<String> getStarredNames() {
        Set<String> starred = ApkPaths.getStarredOptions(getPreferences());
        Set<String> names = new HashSet<>();
        for (Option option : mOptions.getAll()) {
            if (starred.contains(option.getName())) {
                names.add(option.getName());
            }
        }
        return names;
    }

    @Override
    protected void onClick() {
        if (mOptions == null) {
            return;
        }
        final List<Option> options = mOptions.getAllSorted();
        final Set<String> starred = ApkPaths.getStarredOptions(getPreferences());
        CharSequence[] titles = new CharSequence[options.size()];
        final boolean[] checked = new boolean[options.size()];
        for (int i = 0; i < titles.length; i++) {
            Option option = options.get(i);
            // An option without a title resource is listed by its name.
            titles[i] = option.titleRes != 0 ? Option.toPlainTitle(getContext().getText(option.titleRes)) : option.getName();
            // Ticked options start from the stored set; the checked array is shared with the
            // listener below and follows each tick until OK.
            checked[i] = starred.contains(option.getName());
        }

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.starred_options_choose)
                .setMultiChoiceItems(titles, checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    // names of options of other apps stay starred
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            starred.add(options.get(i).getName());
                        } else {
                            starred.remove(options.get(i).getName());
                        }
                    }
                    SharedPreferences preferences = getPreferences().preferences;
                    // Writes the whole merged set, so unticked options are removed from it and
                    // stars of options not in this registry are kept.
                    preferences.edit().putStringSet(ApkPaths.PREF_STARRED_OPTIONS, starred).apply();
                    PreferenceListFragment fragment = PreferenceListFragment.from(getPreferenceManager());
                    // Only a MyDetailFragment has a starred category to rebuild; other hosts just
                    // keep the stored choice.
                    if (fragment instanceof MyDetailFragment) {
                        ((MyDetailFragment) fragment).updateStarredOptions();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Styled after show(), once the dialog's views exist.
        DialogUtils.style(dialog);
    }
}
