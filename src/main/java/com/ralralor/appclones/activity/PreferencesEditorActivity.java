/*
 * Shows and edits the shared-preference files of the package named in the "package_name" extra,
 * through an IPreferencesService proxy held in mStorage. loadFileNames lists the files with the
 * package's default file first, and populatePreferenceScreen shows a file picker plus one row per
 * key of the selected file, read on a worker thread. Values travel as "type:value" strings.
 * Adding, editing and deleting need the premium feature and write through savePreference.
 * mChangedValues records the values seen at each file's last load plus later saves, so keys that
 * differ on the next load are shown in red with a notice.
 */
package com.ralralor.appclones.activity;

import app.shared.core.billing.Licensing;
import core.app.common.license.feature.PreferencesEditorFeature;
import app.base.core.util.Logger;
import core.app.common.prefs.IPreferencesService;
import app.base.core.service.CloneServiceConnection;
import core.app.common.support.AddPreferenceDialog;
import core.app.common.support.PreferencesServiceBinder;
import app.core.main.ui.ThemeHelper;
import common.UiUtils;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.material.R;

import json.lib.core.JsonFormatter;
import lib.json.model.JsonObjectWrapper;

import helper.AppGlobals;
import helpers.ToastUtils;
import helpers.PackageUtils;
import helpers.PreferenceUtils;
import helper.base.BasePreferenceActivity;
import helpers.widget.EditTextDialogBuilder;
import helpers.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

import util.OnViewBoundListenerPreference;
import util.appcompat.SummaryFormatListPreference;

public class PreferencesEditorActivity extends BasePreferenceActivity {
    public static final String TAG = PreferencesEditorActivity.class.getSimpleName();

    /**
     * Read once from the intent and used to bind the service, to pick out the default file name,
     * and to relaunch the app.
     */
    public String mPackageName;
    /**
     * Set once in onCreate from licensing; it gates the add, edit and delete actions.
     */
    public boolean mPremium;

    /**
     * Replaced with a fresh binding when a file listing fails, and disconnected in onDestroy.
     */
    public CloneServiceConnection mPreferenceLoader;
    /**
     * Each call casts it to IPreferencesService.Stub.Proxy to reach getFileNames, getPreferences,
     * setPreference and forceStop.
     */
    public IPreferencesService mStorage;

    /**
     * Kept across reloads so a reload keeps the user's file. savePreference writes into this file.
     */
    public String mSelectedFileName;
    /**
     * Parallel to mDisplayNames: index i of each list describes the same file, and they become the
     * picker's values and labels.
     */
    public final List<String> mFileNames = new ArrayList<>();
    public final List<String> mDisplayNames = new ArrayList<>();

    /**
     * Maps a file name to its key→"type:value" map as of the last load, updated by saves. Loads
     * compare against it to find changed keys.
     */
    public final Map<String, Map<String, String>> mChangedValues = new HashMap<>();

    public boolean mFilterEnabled;
    /**
     * When non-empty, rows are hidden unless the key or the value contains it, ignoring case.
     */
    public String mFilterText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPackageName = getIntent().getStringExtra("package_name");

        Licensing licensing = Licensing.getInstance(this);
        mPremium = licensing.hasFeature(PreferencesEditorFeature.class, false);

        AppGlobals.init();

        // A base screen must exist before populatePreferenceScreen can clear it and add rows.
        addPreferencesFromResource(com.ralralor.appclones.R.xml.empty);

        mPreferenceLoader = new PreferencesServiceBinder(this, this, mPackageName, 1);
        mPreferenceLoader.connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mPreferenceLoader.disconnect();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        getSupportActionBar().setTitle(com.ralralor.appclones.R.string.preferences_editor);
    }

    /**
     * Returns true for the items handled here: reload lists the files again; action_delete
     * force-stops the target app and starts it again; action_add asks for a key, then opens a
     * String editor for it.
     */
    public boolean handleMenuItem(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case com.ralralor.appclones.R.id.action_reload:
                loadFileNames();
                return true;

            case com.ralralor.appclones.R.id.action_delete:
                // A failed force-stop is ignored, so the relaunch is still tried.
                try {
                    ((IPreferencesService.Stub.Proxy) mStorage).forceStop();
                } catch (Exception ignored) {
                }
                try {
                    Intent intent = PackageUtils.getLaunchIntent(this, mPackageName);
                    if (intent != null) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    ThemeHelper.showToast(this, com.ralralor.appclones.R.string.failed_to_relaunch_app, false);
                }
                return true;

            case com.ralralor.appclones.R.id.action_add:
                if (!mPremium) {
                    ThemeHelper.showToast(this, com.ralralor.appclones.R.string.available_to_pro_users, false);
                } else {
                    // The OK button exists only after show(), so the reference is filled
                    // afterwards and the button starts disabled. OK then opens showEditDialog with
                    // an empty value of type String.
                    final AtomicReference<Button> okButtonRef = new AtomicReference<>();
                    EditTextDialogBuilder dialog = new AddPreferenceDialog(this, this, okButtonRef);
                    Button okButton = dialog.setTitle(com.ralralor.appclones.R.string.key_value)
                            .setPositiveButton(android.R.string.ok, (dialogInterface, which) ->
                                    showEditDialog(dialog.getInputText().toString(), "", "String"))
                            .setNegativeButton(android.R.string.cancel, null)
                            .show()
                            .getButton(AlertDialog.BUTTON_POSITIVE);
                    okButtonRef.set(okButton);
                    okButton.setEnabled(false);
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * Example with package "com.example.app": "com.example.app_preferences.xml" strips to
     * "com.example.app", which matches, so the file moves to the front under the default label;
     * "settings.xml" becomes "settings" and is appended.
     */
    public final void loadFileNames() {
        try {
            mFileNames.clear();
            mDisplayNames.clear();

            for (String name : ((IPreferencesService.Stub.Proxy) mStorage).getFileNames()) {
                String displayName = name.replace("_preferences.xml", "").replace(".xml", "");
                if (mPackageName.equals(displayName)) {
                    mFileNames.add(0, name);
                    mDisplayNames.add(0, getString(com.ralralor.appclones.R.string.default_prefs));
                    // The default file is preselected only when nothing was chosen before, so a
                    // reload keeps the earlier choice.
                    if (StringUtils.isEmpty(mSelectedFileName)) {
                        mSelectedFileName = name;
                    }
                } else {
                    mFileNames.add(name);
                    mDisplayNames.add(displayName);
                }
            }
            // Reached only when the listing succeeded; on failure the screen keeps its old rows.
            populatePreferenceScreen();
        } catch (Exception e) {
            Logger.error(TAG, e);
            // A failed service call is treated as a lost connection, so the old binding is
            // released and a new one is made.
            mPreferenceLoader.disconnect();
            mPreferenceLoader = new PreferencesServiceBinder(this, this, mPackageName, 1);
            mPreferenceLoader.connect();
        }
    }

    /**
     * Rebuilds the whole screen on each call: after loading, a file change, a save or a delete.
     * Each row's click handlers capture the key, value and type of this build.
     */
    public final void populatePreferenceScreen() {
        try {
            PreferenceGroup screen = getPreferenceScreen();
            screen.removeAll();

            SummaryFormatListPreference filePreference = new SummaryFormatListPreference(this);
            filePreference.setTitle(com.ralralor.appclones.R.string.preferences_file);
            filePreference.setDialogTitle(com.ralralor.appclones.R.string.preferences_file);
            filePreference.setEntryValues(mFileNames.toArray(new String[0]));
            filePreference.setEntries(mDisplayNames.toArray(new String[0]));
            filePreference.setSummary("%s");
            // Falls back to the first listed file when no file is selected, for example when no
            // default file exists.
            if (StringUtils.isEmpty(mSelectedFileName) && !mFileNames.isEmpty()) {
                mSelectedFileName = mFileNames.get(0);
            }
            filePreference.setValue(mSelectedFileName);
            // Choosing a file rebuilds the screen for it, and returning true lets the picker keep
            // the new value.
            filePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                mSelectedFileName = (String) newValue;
                populatePreferenceScreen();
                return true;
            });
            PreferenceUtils.addPreference(filePreference, screen);

            PreferenceCategory category = new PreferenceCategory(this);
            category.setTitle(com.ralralor.appclones.R.string.values_in_file);
            PreferenceUtils.addPreference(category, screen);

            if (!TextUtils.isEmpty(mSelectedFileName)) {
                // Values are read on a worker thread because the service call may block; the
                // preferences are built back on the UI thread.
                // The file is fixed for this load, so a later selection cannot mix its values in.
                final String fileName = mSelectedFileName;
                // Only the service call and sorting run on the worker thread; every preference
                // object is built inside runOnUiThread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Map<String, String> values = ((IPreferencesService.Stub.Proxy) mStorage)
                                    .getPreferences(fileName);

                            Set<String> keys = values.keySet();
                            final ArrayList<String> sortedKeys = new ArrayList<>(keys);
                            // Example: "beta", "Alpha", "gamma" sort to Alpha, beta, gamma.
                            Collections.sort(sortedKeys, String.CASE_INSENSITIVE_ORDER);

                            runOnUiThread(() -> {
                                boolean hasChangedValues = false;

                                for (String key : sortedKeys) {
                                    try {
                                        OnViewBoundListenerPreference preference =
                                                new OnViewBoundListenerPreference(PreferencesEditorActivity.this);
                                        preference.setTitle(key);

                                        String value = values.get(key);

                                        boolean valueChanged = false;
                                        // Any difference from the recorded value counts as a
                                        // change, and that includes a key missing from the record.
                                        // After a save, the record holds the saved value, so a
                                        // file that still reports the old value is marked.
                                        Map<String, String> changedValues = mChangedValues.get(fileName);
                                        if ((changedValues != null)
                                                && !TextUtils.equals(value, changedValues.get(key))) {
                                            valueChanged = true;
                                        }

                                        // Only the first colon splits, so "String:a:b" gives type
                                        // "String" and value "a:b". A value with no colon, or a
                                        // null one, throws here; the row is logged and skipped.
                                        String[] split = value.split(":", 2);
                                        String type = split[0];
                                        String val = split[1];
                                        // The filter runs before hasChangedValues is set, so
                                        // hidden rows never trigger the not-applied notice.
                                        if (!TextUtils.isEmpty(mFilterText)
                                                && !StringUtils.containsIgnoreCase(key, mFilterText)
                                                && !StringUtils.containsIgnoreCase(val, mFilterText)) {
                                            continue;
                                        }

                                        preference.setSummary(val);

                                        if (valueChanged) {
                                            hasChangedValues = true;
                                            PreferenceUtils.setTitleColor(preference, Color.RED);
                                            PreferenceUtils.setSummaryColor(preference, Color.RED);
                                        }

                                        preference.setWidgetLayoutResource(com.ralralor.appclones.R.layout.buttonbar_more);
                                        preference.setOnViewBoundListener(v -> {
                                            // R here is the Material library's R imported at the
                                            // top, so this id and the spinner layout come from
                                            // that library.
                                            View imageView = v.findViewById(R.id.image);
                                            if (imageView != null) {
                                                imageView.setOnClickListener(clickedView -> {
                                                    PopupMenu popup = new PopupMenu(PreferencesEditorActivity.this, clickedView);

                                                    MenuItem deleteItem = popup.getMenu().add(com.ralralor.appclones.R.string.delete);
                                                    popup.setOnMenuItemClickListener(item -> {
                                                        if (item == deleteItem) {
                                                            if (mPremium) {
                                                                // A null value marks a delete: savePreference drops
                                                                // the key from the record, then the screen reloads.
                                                                savePreference(key, null);
                                                                populatePreferenceScreen();
                                                            } else {
                                                                ThemeHelper.showToast(PreferencesEditorActivity.this, com.ralralor.appclones.R.string.available_to_pro_users, false);
                                                            }
                                                        }
                                                        return true;
                                                    });
                                                    popup.show();
                                                });
                                            }
                                        });

                                        preference.setOnPreferenceClickListener(clickedPreference -> {
                                            // The edit dialog gets the value and type from this
                                            // load, not whatever the service holds now.
                                            editPreferenceOf(PreferencesEditorActivity.this, key, val, type);
                                            return true;
                                        });

                                        PreferenceUtils.addPreference(preference, category);
                                    } catch (Exception e) {
                                        Logger.error(TAG, e);
                                    }
                                }

                                if (hasChangedValues) {
                                    ThemeHelper.showToast(PreferencesEditorActivity.this, com.ralralor.appclones.R.string.changes_not_yet_applied, false);
                                }

                                // Stored after the rows are built, so this load compared against
                                // the previous record; the next load compares against these
                                // values.
                                mChangedValues.put(fileName, values);
                            });
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Saving writes into the currently selected file; without premium, only a toast appears.
     */
    public final void showEditDialog(String key, String value, String valueType) {
        if (!mPremium) {
            ThemeHelper.showToast(this, com.ralralor.appclones.R.string.available_to_pro_users, false);
            return;
        }

        final AtomicReference<Button> okButtonRef = new AtomicReference<>();

        Spinner typeSpinner;
        {
            List<String> allTypes = Arrays.asList("String", "Integer", "Long",
                    "Float", "Boolean", "String set");
            final List<String> types = new ArrayList<>(allTypes);
            typeSpinner = new AppCompatSpinner(this);
            typeSpinner.setAdapter(new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, types));
            typeSpinner.setSelection(types.indexOf(valueType));
        }

        EditTextDialogBuilder dialog = new PreferenceEditDialog(
                this, this, valueType, value, okButtonRef, typeSpinner);

        JsonObjectWrapper jsonObjectWrapper = null;
        try {
            // Only a value that parses as JSON gets the pretty-print button. Its listener is set
            // after show() through getButton, so pressing it does not dismiss the dialog.
            jsonObjectWrapper = new JsonObjectWrapper(value);
            dialog.setNeutralButton(com.ralralor.appclones.R.string.pretty_print, null);
        } catch (Exception ignored) {
        }

        AlertDialog alertDialog = dialog.setTitle(key)
                .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                    String newValue = dialog.getInputText().toString();
                    // Stored as "<selected type>:<text>", for example type Integer with text 42
                    // gives "Integer:42".
                    savePreference(key, typeSpinner.getSelectedItem() + ":" + newValue);
                    populatePreferenceScreen();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Example: on a 2000 px wide display, a String value longer than 30 characters gives 1600
        // px, otherwise 800 px, and either is raised to at least 240 dp in pixels. Phones in
        // portrait keep the default width.
        if (AppGlobals.isTablet(this) || ViewUtils.isLandscape(this)) {
            float widthFactor;
            if ((valueType.equals("String") || valueType.equals("String set"))
                    && (value.length() > 30)) {
                widthFactor = 0.8f;
            } else {
                widthFactor = 0.4f;
            }
            int dialogWidth = (int) (UiUtils.getDisplaySize(this).x * widthFactor);
            int minimumWidth = UiUtils.dpToPx(this, 240.0F);
            if (dialogWidth < minimumWidth) {
                dialogWidth = minimumWidth;
            }
            alertDialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // From here on, the text watcher and spinner listener can enable or disable OK.
        okButtonRef.set(alertDialog.getButton(AlertDialog.BUTTON_POSITIVE));

        if (jsonObjectWrapper != null) {
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                try {
                    EditText editText = dialog.editText;
                    // The current text is parsed again, so edits made in the field are formatted.
                    // Invalid JSON shows a toast and leaves the text unchanged.
                    String jsonString = editText.getText().toString();
                    JsonObjectWrapper json = new JsonObjectWrapper(jsonString);
                    JsonFormatter jsonFormat = new JsonFormatter(4);
                    json.writeTo(jsonFormat);
                    editText.setText(jsonFormat.toString());
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    ToastUtils.showErrorToast(com.ralralor.appclones.R.string.invalid_json, e);
                }
            });
        }
    }

    /**
     * A null encodedValue removes the key from the recorded map, which the delete action relies
     * on. Failures show a toast and leave the record unchanged.
     */
    public final void savePreference(String key, String encodedValue) {
        Logger.debug(TAG, "setPreference; key: " + key
                + ", preference: " + encodedValue);
        try {
            ((IPreferencesService.Stub.Proxy) mStorage).setPreference(mSelectedFileName, key, encodedValue);
            // The record is updated only for a file that has been loaded, so the next load marks
            // the key when the service still reports the old value.
            Map<String, String> values = mChangedValues.get(mSelectedFileName);
            if (values != null) {
                if (encodedValue != null) {
                    values.put(key, encodedValue);
                } else {
                    values.remove(key);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            ThemeHelper.showToast(this, com.ralralor.appclones.R.string.failed_to_save_value, true);
        }
    }

    public static void editPreferenceOf(PreferencesEditorActivity activity, String key, String value, String type) {
        activity.showEditDialog(key, value, type);
    }
}
