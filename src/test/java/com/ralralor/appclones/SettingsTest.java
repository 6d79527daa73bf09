/*
 * Drives the settings screen under Robolectric: each test builds MainActivity, opens
 * SettingsActivity through the drawer's settings item, clicks preference rows by key, and checks
 * the dialogs, toasts, started intents and default shared preferences that result. The fields
 * main, settings, controller and startedByMain are filled by openSettings, so it must run before
 * click, checked or chooseListItem. Purchases are reset around every test, and a test that needs a
 * paid row marks that feature purchased itself. Dialog widgets are found by walking view trees for
 * visible widgets, and asynchronous checks are awaited by polling the main looper.
 */
package com.ralralor.appclones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.navigation.NavigationView;
import com.ralralor.appclones.activity.MainActivity;
import com.ralralor.appclones.activity.MasterPasswordActivity;
import com.ralralor.appclones.activity.SettingsActivity;
import com.ralralor.appclones.keystore.KeyStoreInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import app.base.core.keystore.KeyStoreManager;
import app.shared.core.billing.Licensing;
import app.shared.core.billing.products.PremiumFeature;
import base.app.common.licensing.features.HugeDonationLicense;
import util.appcompat.OnboardingActivity;

/** Issue 10: the settings screen opened from the drawer, the lock, the custom certificate and the premium rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestCase {
    /**
     * The application's default preferences, the store the rows write to, so tests read stored
     * values directly from it.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Class names of the activities MainActivity started during its own setup, recorded before the
     * drawer click so a test can tell whether onboarding was launched.
     */
    private final List<String> startedByMain = new ArrayList<>();
    private MainActivity main;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    /**
     * The reset runs both before and after each test, so a purchase marked by one test cannot
     * carry over into the next through the statically set Licensing flags.
     */
    @Before
    @After
    public void setUp() {
        MainActivity.purchaseNoticeShown = true;
        Licensing.setPurchasedForTesting(PremiumFeature.class, false);
        Licensing.setPurchasedForTesting(HugeDonationLicense.class, false);
    }

    /**
     * Builds MainActivity, idles the looper so posted work runs, records and drains each activity
     * it started, clicks the drawer item, and builds SettingsActivity from the intent that click
     * started.
     */
    private void openSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        startedByMain.clear();
        // Each call removes one intent from the queue, so the loop empties it; otherwise the read
        // below could return an earlier intent such as onboarding instead of the settings one.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            startedByMain.add(i.getComponent().getClassName());
        }
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.settings, 0);
        controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        settings = controller.get();
        ShadowLooper.idleMainLooper();
        // Discards whatever SettingsActivity started for a result during setup, so a later null
        // check or result delivery concerns only the test's own click.
        while (shadowOf(settings).getNextStartedActivityForResult() != null) {
        }
    }

    /**
     * Matches rows by identity against the Preference object for key, clicks that position with
     * its adapter id, and idles so click handlers and dialogs appear; a key with no row in the
     * adapter fails with AssertionError.
     */
    private void click(String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * Opens a list row's dialog and clicks the entry at the 0-based index; for example, index 2 of
     * "theme" stores "dark".
     */
    private void chooseListItem(String key, int index) {
        click(key);
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : ((android.app.AlertDialog) dialog).getListView())
                .performItemClick(null, index, 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Throws ClassCastException if the key is not a check-box row.
     */
    private boolean checked(String key) {
        return ((CheckBoxPreference) settings.findPreference(key)).isChecked();
    }

    /**
     * Polls up to 200 times, each round advancing the looper 50 ms and sleeping 50 ms of real time
     * so background threads can post, about 10 s in all; the final assert fails the test if the
     * condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Depth-first collection in tree order: a visible match is added and not searched further,
     * while any other view group, whatever its own visibility, is searched. The indices passed by
     * callers rely on this order.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The index-th visible EditText in the dialog, counted in tree order; for example, 0 and 1 are
     * the password and its confirmation.
     */
    private static EditText field(Dialog dialog, int index) {
        return views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(index);
    }

    /**
     * The dialog may stay shown after this if the app rejects the input, which callers check with
     * isShowing.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void themeAndLanguageRestartMainActivity() throws Exception {
        // Cleared before the theme change so that AppCompat does not try to recreate activities
        // left over from earlier tests.
        forgetEarlierActivities();
        openSettings();
        // Choosing index 2 should store "dark", switch night mode on, finish both activities and
        // start MainActivity again.
        chooseListItem("theme", 2);
        assertEquals("dark", prefs.getString("theme", null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(main.isFinishing() && settings.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Builds a fresh MainActivity and settings screen, since the previous pair is finishing.
        openSettings();
        chooseListItem("language", 1);
        assertEquals("en", prefs.getString("language", null));
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // AppCompat's default night mode is static, so it is restored and the delegates cleared
        // again to keep later tests in the default mode.
        forgetEarlierActivities();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** AppCompat recreates every live activity on a night-mode change, those of earlier tests too. */
    private static void forgetEarlierActivities() throws Exception {
        // getDeclaredField throws NoSuchFieldException if AppCompat has no field of this name,
        // failing the test.
        java.lang.reflect.Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
    }

    @Test
    public void masterPasswordIsSetAskedForAndCleared() throws Exception {
        openSettings();
        click("master_password");
        AlertDialog dialog = latest();
        // Confirming with both fields empty must keep the dialog open.
        ok(dialog);
        assertTrue(dialog.isShowing());
        field(dialog, 0).setText("secret");
        // A confirmation that differs from the password must also keep the dialog open; only
        // matching values close it and store the password.
        field(dialog, 1).setText("other");
        ok(dialog);
        assertTrue(dialog.isShowing());
        field(dialog, 1).setText("secret");
        ok(dialog);
        assertFalse(dialog.isShowing());
        assertEquals("secret", prefs.getString("master_password", null));
        assertTrue(checked("master_password"));

        // A new lock activity is built for each attempt. Every attempt finishes it, and
        // mPasswordCorrect is true only for the matching text; the empty string checks that blank
        // input counts as wrong.
        for (String typed : new String[] {"wrong", "", "secret"}) {
            MasterPasswordActivity lock = Robolectric.buildActivity(MasterPasswordActivity.class).setup().get();
            field(latest(), 0).setText(typed);
            ok(latest());
            assertTrue(lock.isFinishing());
            assertEquals(typed.equals("secret"), lock.mPasswordCorrect);
        }

        // Clicking the checked row again turns the lock off and removes the stored value; with no
        // password set, the lock activity finishes during setup.
        click("master_password");
        assertFalse(checked("master_password"));
        assertNull(prefs.getString("master_password", null));
        assertTrue(Robolectric.buildActivity(MasterPasswordActivity.class).setup().get().isFinishing());

        // fingerprint only: the scan ends while the lock is away and starts again on return
        prefs.edit().putBoolean("unlock_using_fingerprint", true).commit();
        // Shadow.extract returns Robolectric's shadow of the FingerprintManager, through which the
        // test reports hardware and simulates a successful scan.
        org.robolectric.shadows.ShadowFingerprintManager fingerprint = org.robolectric.shadow.api.Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        ActivityController<MasterPasswordActivity> lock = Robolectric.buildActivity(MasterPasswordActivity.class).setup();
        // While the lock is stopped no scan is listening, so the test expects a simulated success
        // to throw IllegalStateException.
        lock.pause().stop();
        assertThrows(IllegalStateException.class, fingerprint::authenticationSucceeds);
        lock.restart().start().resume();
        fingerprint.authenticationSucceeds();
        assertTrue(lock.get().mPasswordCorrect && lock.get().isFinishing());
    }

    /**
     * Runs the JDK's keytool to write a real key store named keystore.<type> in the cache
     * directory, holding one RSA 2048 key under alias "mykey"; a non-zero exit fails the test.
     */
    private static File keyStore(String type, String storePassword, String keyPassword) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "keystore." + type);
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", file.getPath(), "-storetype", type, "-storepass", storePassword,
                "-keypass", keyPassword, "-alias", "mykey", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=Test", "-validity", "365", "-noprompt").redirectErrorStream(true).start();
        // Draining the merged output before waitFor keeps keytool from blocking on a full pipe.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        return file;
    }

    /**
     * Opens the certificate dialog, selects a store type, presses load, and answers the picker
     * request that load started with RESULT_OK and a file Uri. If load started no request, reading
     * .intent throws NullPointerException.
     */
    private AlertDialog loadKeyStore(File file, int storeTypeButton) {
        click("custom_certificate");
        AlertDialog dialog = latest();
        dialog.findViewById(storeTypeButton).performClick();
        dialog.findViewById(R.id.load_key_store).performClick();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return dialog;
    }

    /**
     * Types the three fields, then waits until only the error view errorId is visible and the
     * positive button is enabled exactly when errorId is 0. Zero stands for "no error" because no
     * resource id equals 0.
     */
    private static void enter(AlertDialog dialog, String storePassword, String alias, String keyPassword, int errorId)
            throws Exception {
        ((EditText) dialog.findViewById(R.id.store_password)).setText(storePassword);
        ((EditText) dialog.findViewById(R.id.alias)).setText(alias);
        ((EditText) dialog.findViewById(R.id.key_password)).setText(keyPassword);
        int[] ids = {R.id.store_password_error, R.id.alias_error, R.id.key_password_error};
        // Validation finishes asynchronously, hence the polling instead of an immediate check.
        waitFor(() -> {
            for (int id : ids) {
                if ((dialog.findViewById(id).getVisibility() == View.VISIBLE) != (id == errorId)) {
                    return false;
                }
            }
            return dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled() == (errorId == 0);
        });
    }

    @Test
    public void customCertificateIsValidatedAndSaved() throws Exception {
        File jks = keyStore("JKS", "storepw", "keypass");
        openSettings();
        click("custom_certificate");
        // Without the donation licence, load shows the donation error and starts no picker.
        latest().findViewById(R.id.load_key_store).performClick();
        assertEquals(View.VISIBLE, latest().findViewById(R.id.donation_required_error).getVisibility());
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
        latest().dismiss();

        Licensing.setPurchasedForTesting(HugeDonationLicense.class, true);
        AlertDialog dialog = loadKeyStore(jks, R.id.store_type_jks);
        // The JKS store is checked step by step: a wrong alias, then a wrong key password, then
        // correct values, after which OK saves it.
        enter(dialog, "storepw", "other", "keypass", R.id.alias_error);
        enter(dialog, "storepw", "mykey", "wrong", R.id.key_password_error);
        enter(dialog, "storepw", "mykey", "keypass", 0);
        ok(dialog);
        KeyStoreInfo saved = KeyStoreManager.load(settings);
        assertEquals(KeyStoreInfo.StoreType.JKS, saved.getStoreType());
        assertEquals("mykey", saved.getAlias());
        assertEquals("keypass", saved.getKeyPassword());
        assertTrue(checked("custom_certificate"));

        // The PKCS12 store is made with the key password equal to the store password; the test
        // expects an empty key password to be accepted once the store password is right.
        dialog = loadKeyStore(keyStore("PKCS12", "storepw", "storepw"), R.id.store_type_pkcs12);
        enter(dialog, "nope", "mykey", "", R.id.store_password_error);
        enter(dialog, "storepw", "mykey", "", 0);
    }

    @Test
    public void iconPackOutputFolderAndMapsKeyNeedPremium() throws Exception {
        // Registers a package whose activity handles the THEMES action, so the settings screen can
        // list it as an icon pack.
        Start.installApp("org.example.icons", "Round Icons", "1.0");
        ComponentName iconPack = new ComponentName("org.example.icons", "org.example.icons.Main");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(iconPack);
        packageManager.addIntentFilterForActivity(iconPack, new IntentFilter("org.adw.launcher.THEMES"));
        openSettings();
        for (String key : new String[] {"preferred_icon_pack", "cloned_apps_output_folder", "google_maps_api_key"}) {
            // Reset so that the latest toast comes from this click alone.
            ShadowToast.reset();
            click(key);
            assertEquals("Only available in the premium version.", ShadowToast.getTextOfLatestToast());
            assertFalse(checked(key));
        }
        // None of the three premium-gated clicks started a folder picker.
        assertNull(shadowOf(settings).getNextStartedActivityForResult());

        Licensing.setPurchasedForTesting(PremiumFeature.class, true);
        // Index 1 is the installed pack, whose package name and label the row then stores and
        // shows.
        chooseListItem("preferred_icon_pack", 1);
        assertEquals("org.example.icons", prefs.getString("preferred_icon_pack_package_name", null));
        assertEquals("Round Icons", settings.findPreference("preferred_icon_pack").getSummary().toString());
        assertTrue(checked("preferred_icon_pack"));

        click("cloned_apps_output_folder");
        // The stored value is the path of the returned Uri, and the summary is the folder's last
        // segment, "Clones".
        File folder = new File(settings.getFilesDir(), "Clones");
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        assertEquals(folder.getPath(), prefs.getString("cloned_apps_output_folder_uri", null));
        assertEquals("Clones", settings.findPreference("cloned_apps_output_folder").getSummary().toString());

        click("google_maps_api_key");
        // Surrounding spaces are typed to check that the stored key is trimmed.
        field(latest(), 0).setText(" key123 ");
        ok(latest());
        assertEquals("key123", prefs.getString("google_maps_api_key", null));
        assertTrue(checked("google_maps_api_key"));
    }

    @Test
    public void installAutomaticallyAndUsingRoot() throws Exception {
        openSettings();
        assertFalse(checked("install_automatically"));
        click("install_automatically");
        // Confirming opens the system accessibility settings, and the row stays unchecked until
        // the service is enabled.
        ok(latest());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        // Writes InstallService's flattened component as the enabled accessibility service, the
        // state the screen checks.
        Settings.Secure.putString(settings.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(settings, InstallService.class).flattenToString());
        // The test relies on the screen re-reading that state when it resumes.
        controller.pause().resume();
        assertTrue(checked("install_automatically"));

        click("install_using_root");
        // The root toggle completes in the background, hence the wait; once it is on, the
        // automatic-install row is disabled.
        waitFor(() -> checked("install_using_root"));
        assertTrue(prefs.getBoolean("install_using_root", false));
        assertFalse(settings.findPreference("install_automatically").isEnabled());
    }

    @Test
    public void aboutRowsAndOnboarding() throws Exception {
        openSettings();
        // On the first launch MainActivity starts onboarding.
        assertTrue(startedByMain.contains(OnboardingActivity.class.getName()));
        assertEquals("August 1, 2026", settings.findPreference("build_date").getSummary().toString());
        click("terms");
        assertEquals("https://legal.example/terms/", shadowOf(settings).getNextStartedActivity().getDataString());
        // openSettings runs again after this so the device-id row is built from the new value;
        // clicking the row copies it and shows a toast.
        Settings.Secure.putString(settings.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        openSettings();
        click("device_id");
        assertEquals("0123456789abcdef", settings.findPreference("device_id").getSummary().toString());
        assertEquals("0123456789abcdef", ((ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE)).getText());
        assertEquals("Copied to the clipboard.", ShadowToast.getTextOfLatestToast());

        click("app_copyright");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
        // Three clicks on the second visible Button in tree order walk the onboarding to its end,
        // where it finishes with RESULT_OK.
        for (int i = 0; i < 3; i++) {
            views(onboarding.getWindow().getDecorView(), Button.class, new ArrayList<>()).get(1).performClick();
        }
        assertTrue(onboarding.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).getResultCode());
        openSettings();
        // startedByMain was refilled for the new MainActivity, which no longer starts onboarding
        // after it was completed.
        assertFalse(startedByMain.contains(OnboardingActivity.class.getName()));
    }
}
