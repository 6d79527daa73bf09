/*
 * Builds the settings screen from the settings XML resource and wires each preference to the app's
 * stored values, dialogs and system screens. Most checkboxes here are not toggled directly. Their
 * change listeners return false and open a dialog, chooser or system screen instead, and a later
 * refresh method or onActivityResult sets the checked state from what was actually saved. Theme
 * and language changes restart MainActivity through a posted task. Activity results go first to
 * the output-folder handling (request code 1) and then to listeners registered through
 * ResultListenerHost. The refresh methods re-read SharedPreferences and may be called again at any
 * time.
 */
package com.ralralor.appclones.activity;

import app.core.main.ApkPaths;
import app.base.core.LanguageOptions;
import app.base.core.activity.ResultListenerHost;
import app.base.core.activity.RootAccessCheck;
import app.base.core.dialog.GoogleMapsApiKeyDialog;
import app.base.core.dialog.MasterPasswordDialog;
import app.common.core.install.ApkInstaller;
import app.base.core.keystore.KeyStoreManager;
import app.shared.core.billing.Licensing;
import app.shared.core.billing.products.PremiumFeature;
import app.core.main.ui.ThemeHelper;
import app.core.main.util.FileChooser;
import app.base.core.util.Logger;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.ralralor.appclones.InstallService;
import com.ralralor.appclones.R;
import com.ralralor.appclones.dialog.CustomCertificateDialog;
import com.ralralor.appclones.keystore.KeyStoreInfo;

import helper.AppGlobals;
import helpers.ToastUtils;
import helpers.EnvironmentChecks;
import helpers.IconPacks;
import helpers.LocaleHelper;
import helpers.PackageUtils;
import helpers.PreferenceUtils;
import helpers.ServiceHelper;
import helpers.TextFormatter;
import helper.base.BasePreferenceActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.text.WordUtils;

import util.appcompat.OnboardingActivity;

public class SettingsActivity extends BasePreferenceActivity implements ResultListenerHost {
    public static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Filled by other components through ResultListenerHost; onActivityResult iterates over a
     * copy, so a listener may remove itself while being called.
     */
    public final Set<PreferenceManager.OnActivityResultListener> activityResultListeners = new HashSet<>();
    /**
     * Created on the main thread, so posted restarts and refreshes run there after the current
     * listener has returned.
     */
    public final Handler handler = new Handler();

    /**
     * Default shared preferences, assigned in onCreate before any listener or refresh method reads
     * them.
     */
    public SharedPreferences preferences;
    public CheckBoxPreference masterPasswordPreference;
    public CheckBoxPreference googleMapsApiKeyPreference;
    public CheckBoxPreference customCertificatePreference;
    public CheckBoxPreference preferredIconPackPreference;
    public CheckBoxPreference outputFolderPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppGlobals.init();

        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Every findPreference call below depends on the keys defined in this resource; a missing
        // key gives null and an exception, which the surrounding try catches.
        addPreferencesFromResource(R.xml.settings);

        // Failures in the theme and language setup are logged and do not stop the second block
        // from running.
        try {
            final Preference themePreference = findPreference("theme");
            // The theme option is kept only on API 29 and above; on older versions it is removed
            // from the general category.
            if (Build.VERSION.SDK_INT >= 29) {
                themePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                    try {
                        ThemeHelper.applyTheme((String) newValue);
                        Activity mainActivity = MainActivity.getInstance();
                        if (mainActivity != null) {
                            mainActivity.finish();
                        }
                        // Posted so the restart runs after this listener has returned true and the
                        // preference has stored the new value.
                        handler.post(() -> {
                            Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                            // CLEAR_TOP plus NEW_TASK starts a fresh MainActivity; the settings
                            // screen then closes itself so the next screen comes up with the new
                            // theme.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        });
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                    return true;
                });
            } else {
                PreferenceUtils.removePreference((PreferenceCategory) findPreference("category_general"), themePreference);
            }

            ListPreference languagePreference = (ListPreference) findPreference("language");
            LanguageOptions.populate(this, languagePreference);
            // Same restart sequence as the theme change, after LocaleHelper has applied the new
            // language.
            languagePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    LocaleHelper.setLanguage((String) newValue);
                    Activity mainActivity = MainActivity.getInstance();
                    if (mainActivity != null) {
                        mainActivity.finish();
                    }
                    handler.post(() -> {
                        Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    });
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                return true;
            });
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        try {


            masterPasswordPreference = (CheckBoxPreference) findPreference("master_password");
            // Shown as checked when either a non-empty master password is stored or fingerprint
            // unlock is enabled.
            masterPasswordPreference.setChecked(
                    !TextUtils.isEmpty(this.preferences.getString("master_password", null))
                            || this.preferences.getBoolean("unlock_using_fingerprint", false));
            masterPasswordPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                // Turning it on does not check the box. The dialog opens, and on dismiss the box
                // is set again from the stored values, so cancelling leaves it unchecked. Turning
                // it off removes both keys and lets the box clear.
                if ((Boolean) newValue) {
                    new MasterPasswordDialog(SettingsActivity.this)
                            .show().setOnDismissListener(dialog -> {
                        masterPasswordPreference.setChecked(
                                !TextUtils.isEmpty(preferences.getString("master_password", null))
                                        || preferences.getBoolean("unlock_using_fingerprint", false));
                    });
                    return false;
                }
                preferences.edit()
                        .remove("master_password")
                        .remove("unlock_using_fingerprint")
                        .apply();
                return true;
            });

            PreferenceCategory installingCategory = (PreferenceCategory) findPreference("category_installing");
            PreferenceCategory notificationsCategory = (PreferenceCategory) findPreference("category_notifications");

            preferredIconPackPreference = (CheckBoxPreference) findPreference("preferred_icon_pack");
            updatePreferredIconPackPreference();

            outputFolderPreference = (CheckBoxPreference) findPreference("cloned_apps_output_folder");

            // The stored value is either a document tree URI or a plain file path; the tree URI
            // form is tried first.
            String outputFolderUri = preferences.getString("cloned_apps_output_folder_uri", null);
            if (!TextUtils.isEmpty(outputFolderUri)) {
                try {
                    DocumentFile outputFolder = DocumentFile.fromTreeUri(SettingsActivity.this, Uri.parse(outputFolderUri));
                    outputFolderPreference.setSummary(outputFolder.getName());
                    outputFolderPreference.setChecked(true);
                } catch (Exception e) {
                    // If parsing it as a tree URI throws, the value is treated as a file path, and
                    // the external storage root is shown with the memory card label instead of its
                    // folder name.
                    File outputFolder = new File(outputFolderUri);
                    String summary;
                    if (outputFolder.equals(Environment.getExternalStorageDirectory())) {
                        summary = getString(R.string.memory_card);
                    } else {
                        summary = outputFolder.getName();
                    }
                    outputFolderPreference.setSummary(summary);
                    outputFolderPreference.setChecked(true);
                }
            }
            outputFolderPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                // Enabling requires the premium feature. The directory chooser is then opened with
                // request code 1 and the box stays unchecked until onActivityResult stores a
                // folder. Disabling drops the stored folder and clears the summary.
                if ((Boolean) newValue) {
                    if (!Licensing.getInstance(this).isFeatureUnlocked(PremiumFeature.class, false)) {
                        ThemeHelper.showToast(SettingsActivity.this, R.string.settings_only_premium_subtitle, false);
                        return false;
                    }
                    FileChooser.openDirectoryChooser(SettingsActivity.this, 1, R.string.prefs_select_directory);
                    return false;
                } else {
                    SettingsActivity.this.preferences.edit().remove("cloned_apps_output_folder_uri").apply();
                    outputFolderPreference.setSummary(null);
                }
                return true;
            });

            googleMapsApiKeyPreference = (CheckBoxPreference) findPreference("google_maps_api_key");
            updateGoogleMapsApiKeyPreference();

            customCertificatePreference = (CheckBoxPreference) findPreference("custom_certificate");
            updateCustomCertificatePreference();

            // Sets up the install-automatically preference; onResume calls it again.
            updateInstallAutomaticallyPreference();

            final CheckBoxPreference installUsingRootPreference = (CheckBoxPreference) installingCategory.findPreference("install_using_root");
            installUsingRootPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                // Turning root install on is left to RootAccessCheck, which is given the
                // preference; returning false keeps the box unchanged for now.
                if ((Boolean) newValue) {
                    new RootAccessCheck(SettingsActivity.this, installUsingRootPreference).start();
                    return false;
                }
                // Posted so the refresh runs after this listener returns true and the unchecked
                // state has been applied.
                handler.post(() -> {
                    SettingsActivity.refreshInstallAutomatically(SettingsActivity.this);
                });
                return true;
            });

            findPreference("app_copyright").setOnPreferenceClickListener(preference -> {
                try {
                    startActivity(new Intent(SettingsActivity.this, OnboardingActivity.class));
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                // Returning false leaves the click to this listener alone.
                return false;
            });
            try {
                findPreference("app_version").setSummary(PackageUtils.getVersionName(this));
                // the version code encodes the build date
                final Date buildDate = new SimpleDateFormat("yyMMddHH", Locale.ENGLISH)
                        .parse(Integer.toString(PackageUtils.getVersionCode(this, getPackageName())));
                findPreference("build_date")
                        .setSummary(DateUtils.formatDateTime(this, buildDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR));
            } catch (Exception e) {
                Logger.error(TAG, e);
            }

            findPreference("terms").setOnPreferenceClickListener(preference -> {
                openUrl("https://legal.example/terms/");
                return true;
            });

            findPreference("privacy").setOnPreferenceClickListener(preference -> {
                openUrl("https://legal.example/privacy/");
                return true;
            });

            findPreference("device").setSummary(WordUtils.capitalize(Build.MANUFACTURER + " " + Build.MODEL));

            Preference deviceIdPreference = findPreference("device_id");
            final String deviceId = EnvironmentChecks.getDeviceId();
            final boolean isDeviceIdEmulator = EnvironmentChecks.isDeviceIdEmulator();
            // The " (D)" suffix is added only when isDeviceIdEmulator reports true.
            deviceIdPreference.setSummary(deviceId + (isDeviceIdEmulator ? " (D)" : ""));
            deviceIdPreference.setOnPreferenceClickListener(preference -> {
                try {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the bare id, without the suffix shown in the summary.
                    clipboardManager.setText(deviceId);
                    ToastUtils.showToast(R.string.copied_hint);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                return false;
            });

            findPreference("android_version").setSummary(Build.VERSION.RELEASE + "");

            Preference kernelVersionPreference = findPreference("kernel_version");
            // Shown as "os.name os.version (os.arch)" from the JVM system properties.
            kernelVersionPreference.setSummary(System.getProperty("os.name") + " " + java.lang.System.getProperty("os.version") + " ("
                    + java.lang.System.getProperty("os.arch") + ")");

            // SUPPORTED_ABIS exists from API 21; older devices show the single CPU_ABI value.
            if (Build.VERSION.SDK_INT >= 21) {
                findPreference("supported_abis").setSummary(TextUtils.join(", ", Build.SUPPORTED_ABIS));
            } else {
                findPreference("supported_abis").setSummary(Build.CPU_ABI + "");
            }

            if (Build.VERSION.SDK_INT >= 26) {
                try {
                    // On API 26 and above this preference is removed; if the removal fails, the
                    // screen still loads.
                    notificationsCategory.removePreference(findPreference("update_notifications"));
                } catch (Exception e) {
                }
            }

            findPreference("install_create_shortcut")
                    .setSummary(getString(R.string.installation_auto_create_shortcut) + " " + getString(R.string.prefs_create_shortcut));

            // An intent extra can open the API key dialog as soon as the screen is created.
            if (getIntent().getBooleanExtra("google_maps_api_key", false)) {
                showGoogleMapsApiKeyDialog();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.action_settings);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read on each return, since the service state may have changed in the system settings
        // screen opened from the install-automatically hint.
        updateInstallAutomaticallyPreference();
    }

    /**
     * Static entry point used by the posted root-install refresh; it only forwards to the instance
     * method.
     */
    public static void refreshInstallAutomatically(final SettingsActivity activity) {
        activity.updateInstallAutomaticallyPreference();
    }

    /**
     * Does nothing if the preference is absent from the screen, and may be called any number of
     * times.
     */
    public final void updateInstallAutomaticallyPreference() {
        CheckBoxPreference installAutomaticallyPreference = (CheckBoxPreference) findPreference("install_automatically");
        if (installAutomaticallyPreference != null) {
            try {
                // Only the text before the first newline of the summary string is used; if that
                // fails, the summary from the XML stays.
                installAutomaticallyPreference.setSummary(getString(R.string.prefs_install_auto_install_summary).split("\n")[0]);
            } catch (Exception ignored) {
            }
            // Toggling never changes the box here. It shows a hint whose OK button opens the
            // service settings, and the checked state always comes from whether InstallService is
            // enabled.
            installAutomaticallyPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(R.string.setup_hints_title)
                        .setMessage(TextFormatter.format(this, R.string.setup_hint_install_automatically, getString(R.string.prefs_install_auto_install_short)))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            ServiceHelper.openServiceSettings(SettingsActivity.this);
                        }).show();
                return false;
            });
            installAutomaticallyPreference.setChecked(ServiceHelper.isServiceEnabled(this, getPackageName(), InstallService.class));
            // Greyed out while root install is enabled, and enabled again once root install is
            // off.
            if (ApkInstaller.isRootInstallEnabled(this)) {
                installAutomaticallyPreference.setEnabled(false);
            } else {
                installAutomaticallyPreference.setEnabled(true);
            }
        }
    }

    /**
     * Checked when the loaded key store info is not empty. The dialog gets the same KeyStoreInfo
     * object that is saved on dismiss, and this method then runs again to reload it and rebind the
     * listener.
     */
    public final void updateCustomCertificatePreference() {
        final KeyStoreInfo keyStoreInfo = KeyStoreManager.load(this);
        customCertificatePreference.setChecked(!keyStoreInfo.isEmpty());
        customCertificatePreference.setOnPreferenceChangeListener((preference, newValue) -> {
            new CustomCertificateDialog(SettingsActivity.this, keyStoreInfo)
                    .show().setOnDismissListener(dialog -> {
                KeyStoreManager.save(this, keyStoreInfo);
                updateCustomCertificatePreference();
            });
            return false;
        });
    }

    public final void updateGoogleMapsApiKeyPreference() {
        // Checked only for a non-empty stored key; any toggle opens the dialog and returns false,
        // so the box is set by the refresh after the dialog closes.
        final String googleMapsApiKey = preferences.getString("google_maps_api_key", null);
        googleMapsApiKeyPreference.setChecked(!TextUtils.isEmpty(googleMapsApiKey));
        googleMapsApiKeyPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            showGoogleMapsApiKeyDialog();
            return false;
        });
    }

    public final void showGoogleMapsApiKeyDialog() {
        // Without the premium feature, only a toast is shown and no dialog opens.
        if (!Licensing.getInstance(this).isFeatureUnlocked(PremiumFeature.class, false)) {
            ThemeHelper.showToast(SettingsActivity.this, R.string.settings_only_premium_subtitle, false);
            return;
        }

        try {
            new GoogleMapsApiKeyDialog(SettingsActivity.this)
                    .show().setOnDismissListener(dialog -> {
                updateGoogleMapsApiKeyPreference();
            });
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Starts from unchecked with the "no theme selected" summary and switches to checked only when
     * the stored package has a non-empty app label; an uninstalled pack therefore shows as
     * unselected.
     */
    public final void updatePreferredIconPackPreference() {
        preferredIconPackPreference.setChecked(false);
        preferredIconPackPreference.setSummary(R.string.no_theme_selected);

        final String preferredIconPackPackageName = preferences.getString("preferred_icon_pack_package_name", null);
        Logger.debug(TAG, "updatePreferredIconPackPreference; preferredIconPackPackageName: " + preferredIconPackPackageName);
        if (!TextUtils.isEmpty(preferredIconPackPackageName)) {
            String iconPackName = PackageUtils.getAppLabel(this, preferredIconPackPackageName);
            Logger.debug(TAG, "updatePreferredIconPackPreference; iconPackName: " + iconPackName);
            if (!TextUtils.isEmpty(iconPackName)) {
                preferredIconPackPreference.setSummary(iconPackName);
                preferredIconPackPreference.setChecked(true);
            }
        }

        preferredIconPackPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            // Requires the premium feature, then an installed icon pack; in either failing case a
            // toast explains and the box is left unchanged.
            if (!Licensing.getInstance(this).isFeatureUnlocked(PremiumFeature.class, false)) {
                ThemeHelper.showToast(this, R.string.settings_only_premium_subtitle, false);
                return false;
            }

            final LinkedHashMap<String, String> iconPacks = IconPacks.getInstalledIconPacks(this);
            if (iconPacks.isEmpty()) {
                ThemeHelper.showToast(this, R.string.no_icon_packs_installed, false);
                return false;
            }

            // the first entry stands for "no icon pack"
            final List<String> iconPackPackagesNames = new ArrayList<>();
            final List<String> iconPackNames = new ArrayList<>();
            iconPackPackagesNames.add(null);
            iconPackNames.add(getString(R.string.no_icon_pack));
            // Index 0 preselects the "no icon pack" entry. Counting starts at 1 because that entry
            // takes slot 0. For example, with packs A and B installed and B stored, the names are
            // [none, A, B] and index becomes 2.
            int index = 0;
            int i = 1;
            for (String iconPackPackageName : iconPacks.keySet()) {
                iconPackPackagesNames.add(iconPackPackageName);
                final String iconPackName = iconPacks.get(iconPackPackageName);
                iconPackNames.add(iconPackName);
                if (iconPackPackageName.equals(preferredIconPackPackageName)) {
                    index = i;
                }
                i++;
            }

            new AlertDialog.Builder(SettingsActivity.this)
                    .setTitle(R.string.preferred_icon_pack)
                    .setSingleChoiceItems(iconPackNames.toArray(new CharSequence[0]), index, (dialogInterface, which) -> {
                        final String iconPackPackageName = iconPackPackagesNames.get(which);
                        // Choosing slot 0 removes the stored package. Any other slot stores the
                        // package and passes it to ApkPaths. Either way the preference is then
                        // refreshed from storage and the dialog closes.
                        if (which == 0) {
                            preferences.edit().remove("preferred_icon_pack_package_name").apply();
                        } else {
                            preferences.edit().putString("preferred_icon_pack_package_name", iconPackPackageName).apply();
                            ApkPaths.setIconPack(SettingsActivity.this, iconPackPackageName);
                        }
                        updatePreferredIconPackPreference();
                        dialogInterface.dismiss();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            // False leaves the checked state to the refresh above.
            return false;
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the output folder chooser. A result that resolves to a File is stored
        // as a path; otherwise, on API 19 and above, the result is handled as a document tree URI.
        if (resultCode == RESULT_OK && requestCode == 1) {
            final File file = FileChooser.getSelectedFolder(data);
            if (file != null) {
                final String folderPath = file.getPath();
                preferences.edit().putString("cloned_apps_output_folder_uri", folderPath).apply();
                outputFolderPreference.setSummary(file.getName());
                outputFolderPreference.setChecked(true);
            } else if (Build.VERSION.SDK_INT >= 19) {
                try {
                    final Uri folderTreeUri = data.getData();
                    // Only the read and write grant bits from the result are kept, and the
                    // permission is made persistable so the stored URI stays usable after the app
                    // restarts.
                    final int rwFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(folderTreeUri, rwFlags);

                    preferences.edit().putString("cloned_apps_output_folder_uri", folderTreeUri.toString()).apply();

                    DocumentFile documentFile = DocumentFile.fromTreeUri(SettingsActivity.this, folderTreeUri);
                    outputFolderPreference.setSummary(documentFile.getName());
                    outputFolderPreference.setChecked(true);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        }

        // Runs for every result, including code 1. Listeners are tried in set order, which is not
        // fixed, and the loop stops at the first one that reports it handled the result.
        for (PreferenceManager.OnActivityResultListener listener : new ArrayList<>(activityResultListeners)) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void addActivityResultListener(final PreferenceManager.OnActivityResultListener listener) {
        activityResultListeners.add(listener);
    }

    @Override
    public void removeActivityResultListener(final PreferenceManager.OnActivityResultListener listener) {
        activityResultListeners.remove(listener);
    }

    /**
     * If no activity can open the URL, or anything else throws, the error is logged and a short
     * message is shown instead.
     */
    public final void openUrl(final String url) {
        try {
            Uri uri = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Logger.error(TAG, e);
            ThemeHelper.showTextMessage(this, "Failed to open browser.");
        }
    }
}
