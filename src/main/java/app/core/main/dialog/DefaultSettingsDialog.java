/*
 * Builds a row list of default-settings keys and lets the user pick one to save under. A custom
 * name is requested in a follow-up dialog, and the chosen key is handed to the settings fragment
 * for this app found in the activity. A separate delete dialog lists only the defaults that are
 * stored and clears the ticked ones. Each dialog keys its rows by index into lists built just
 * before it is shown.
 */
package app.core.main.dialog;

import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ralralor.appclones.CloneSettingsRepository;
import com.ralralor.appclones.R;
import com.ralralor.appclones.fragment.MyDetailFragment;

import java.util.ArrayList;
import java.util.List;

import app.base.core.util.Logger;
import helper.DialogUtils;
import helpers.widget.EditTextDialogBuilder;

/**
 * Chooses where the current settings are saved as defaults: for this app ("DEFAULT_" + package),
 * for all apps ("DEFAULT"), or as a named custom default ("CUSTOM_" + name), which can be loaded
 * later from the settings menu. "Delete" removes stored defaults. Saving is done by the settings
 * screen that is showing this app ({@link MyDetailFragment#saveDefaultSettings(String)}).
 */
public class DefaultSettingsDialog {
    /**
     * Used as the log tag for the errors reported by save and by the delete action.
     */
    public static final String TAG = DefaultSettingsDialog.class.getSimpleName();

    private final FragmentActivity mActivity;
    private final CloneSettingsRepository mRepository;
    private final String mOriginalPackageName;

    public DefaultSettingsDialog(FragmentActivity activity, CloneSettingsRepository repository, String originalPackageName) {
        mActivity = activity;
        mRepository = repository;
        mOriginalPackageName = originalPackageName;
    }

    public AlertDialog show() {
        // These are parallel lists: row i shows labels[i] and stands for keys[i], which lets the
        // click handler resolve a key from its index.
        final List<String> keys = new ArrayList<>();
        final List<CharSequence> labels = new ArrayList<>();
        // The this-app and all-apps rows are always offered, even when nothing is stored under
        // them yet. The delete dialog, by contrast, checks hasCloneSettings first.
        keys.add(CloneSettingsRepository.PREFIX_DEFAULT + mOriginalPackageName);
        labels.add(mActivity.getString(R.string.default_settings_this_app));
        keys.add(CloneSettingsRepository.NAME_DEFAULT);
        labels.add(mActivity.getString(R.string.default_settings_all_apps));
        for (String key : mRepository.listCloneSettings(CloneSettingsRepository.PREFIX_CUSTOM)) {
            keys.add(key);
            // Only the prefix is stripped for display, e.g. the key "CUSTOM_Work" shows as "Work".
            labels.add(key.substring(CloneSettingsRepository.PREFIX_CUSTOM.length()));
        }
        // the last row asks for the name of a new custom default
        keys.add(null);
        labels.add(mActivity.getString(R.string.default_settings_new_custom));

        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.title_set_default_settings)
                .setItems(labels.toArray(new CharSequence[0]), (d, which) -> {
                    // Only the final row has a null key, so a null key means the user asked for a
                    // new custom name.
                    String key = keys.get(which);
                    if (key != null) {
                        save(key);
                    } else {
                        askCustomName();
                    }
                })
                .setNeutralButton(R.string.delete, (d, which) -> showDeleteDialog())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        DialogUtils.style(dialog);
        return dialog;
    }

    private void askCustomName() {
        final EditTextDialogBuilder builder = new EditTextDialogBuilder(mActivity);
        builder.setTitle(R.string.default_settings_new_custom)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    // The name is trimmed, and an empty or blank name saves nothing without any
                    // message. For example, "  Work " becomes the key "CUSTOM_Work". Entering an
                    // existing name passes that same existing key to save.
                    String name = builder.getInputText().toString().trim();
                    if (!TextUtils.isEmpty(name)) {
                        save(CloneSettingsRepository.PREFIX_CUSTOM + name);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        DialogUtils.style(builder.show());
    }

    /** Lists the stored defaults; the ticked ones are deleted. */
    private void showDeleteDialog() {
        final List<String> keys = new ArrayList<>();
        final List<CharSequence> labels = new ArrayList<>();
        // The this-app and all-apps defaults are listed only when stored, so no row offers
        // deleting something absent.
        String appKey = CloneSettingsRepository.PREFIX_DEFAULT + mOriginalPackageName;
        if (mRepository.hasCloneSettings(appKey)) {
            keys.add(appKey);
            labels.add(mActivity.getString(R.string.default_settings_this_app));
        }
        if (mRepository.hasCloneSettings(CloneSettingsRepository.NAME_DEFAULT)) {
            keys.add(CloneSettingsRepository.NAME_DEFAULT);
            labels.add(mActivity.getString(R.string.default_settings_all_apps));
        }
        for (String key : mRepository.listCloneSettings(CloneSettingsRepository.PREFIX_CUSTOM)) {
            keys.add(key);
            labels.add(key.substring(CloneSettingsRepository.PREFIX_CUSTOM.length()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.delete)
                .setNegativeButton(android.R.string.cancel, null);
        // With nothing stored, only a message and a cancel button are shown.
        if (keys.isEmpty()) {
            builder.setMessage(R.string.default_settings_none);
        } else {
            // The array starts all false and is updated on each tick, so the delete button acts
            // only on rows ticked at the time it is pressed.
            final boolean[] checked = new boolean[keys.size()];
            builder.setMultiChoiceItems(labels.toArray(new CharSequence[0]), checked, (d, which, isChecked) -> checked[which] = isChecked)
                    .setPositiveButton(R.string.delete, (d, which) -> {
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                try {
                                    // Each ticked key is passed with null settings. The try sits
                                    // inside the loop so that a failure on one key is logged and
                                    // the remaining ticked keys are still processed.
                                    mRepository.saveCloneSettings(keys.get(i), null);
                                } catch (Exception e) {
                                    Logger.error(TAG, e);
                                }
                            }
                        }
                    });
        }
        DialogUtils.style(builder.show());
    }

    /**
     * If no matching settings screen is found, the failure is only logged and the user sees no
     * feedback.
     */
    private void save(String key) {
        MyDetailFragment fragment = findDetailFragment(mActivity.getSupportFragmentManager());
        if (fragment != null) {
            fragment.saveDefaultSettings(key);
        } else {
            Logger.errorMessage(TAG, "save; no settings screen for " + mOriginalPackageName);
        }
    }

    /**
     * Finds the added settings screen of this app, searching child fragments too. Tabs that are
     * not shown (their menu is hidden) are skipped, so another tab's screen of the same app is not
     * taken.
     */
    private MyDetailFragment findDetailFragment(FragmentManager fragmentManager) {
        // The search is depth first: each fragment is tested before its children, and the first
        // match is returned.
        for (Fragment fragment : fragmentManager.getFragments()) {
            // Null, detached and hidden-menu fragments are skipped together with their whole child
            // subtree.
            if (fragment == null || !fragment.isAdded() || !fragment.isMenuVisible()) {
                continue;
            }
            // TextUtils.equals treats two nulls as equal, so a null package name matches a
            // fragment whose field is also null.
            if (fragment instanceof MyDetailFragment
                    && TextUtils.equals(((MyDetailFragment) fragment).mOriginalPackageName, mOriginalPackageName)) {
                return (MyDetailFragment) fragment;
            }
            MyDetailFragment child = findDetailFragment(fragment.getChildFragmentManager());
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
