/*
 * Robolectric tests for the Cloned apps tab, its popup actions and the notifications raised when
 * an original app is replaced. setUp registers an original package whose source is a small APK,
 * builds a clone of it with makeClone and registers that too. It then reinstalls the original as
 * version 2, so the clone lags one version behind. The helpers open the tab, open the popup of the
 * last row and click entries by visible text. The texts helper joins all visible text so
 * assertions can search a row or dialog. tearDown clears the premium flag so one test's purchase
 * doesn't leak into the next.
 */
package com.ralralor.appclones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.*;
import java.util.function.*;
import java.util.zip.*;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import app.core.main.CloneTask;
import app.shared.core.billing.Licensing;
import app.shared.core.billing.products.PremiumFeature;
import com.ralralor.appclones.activity.*;
import com.ralralor.appclones.fragment.*;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import app.core.main.ApkPaths;
import com.google.android.material.tabs.TabLayout;

/** Issue 8: the Cloned apps tab, its popup actions and the update notifications. */
@RunWith(RobolectricTestRunner.class)
public class ClonedAppsTest extends AppTestCase {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadowed package manager: install registers PackageInfo records in it and the tests
     * query receivers and archives through it.
     */
    final PackageManager pm = context.getPackageManager();
    MainActivity activity;
    PackageInfo original;
    PackageInfo clone;
    File originalApk;

    /**
     * Polls up to 1200 times, idling the main looper and sleeping 50 ms each pass. A final idle
     * lets work posted on the last pass run before the assertion.
     */
    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Installing the same package again replaces its record; the tests use this to change
     * versionCode or metaData. It returns its argument for convenience.
     */
    PackageInfo install(PackageInfo info) {
        shadowOf(pm).installPackage(info);
        return info;
    }

    /** The original (version 1, a small APK of this app's manifest) and a clone the clone task makes of it; then the original goes to version 2. */
    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        originalApk = manifestOnlyApk(new File(context.getCacheDir(), "original.apk"));
        original = new PackageInfo();
        original.packageName = "org.example.notes";
        original.versionCode = 1;
        original.applicationInfo = new ApplicationInfo();
        original.applicationInfo.packageName = original.packageName;
        original.applicationInfo.sourceDir = original.applicationInfo.publicSourceDir = originalApk.getPath();
        install(original);
        CloneSettings settings = new CloneSettings();
        settings.bundleOriginalApp = true;
        settings.appDataExportImport = true;
        // Both options are turned on so the popup offers the extract and app-data entries and the
        // settings check can find them.
        clone = makeClone(activity, original.applicationInfo, settings);
        // Set to now, and the listing test expects the clone in a "Recently installed" section as
        // well.
        clone.firstInstallTime = System.currentTimeMillis();
        install(clone);
        // Raised only after cloning, so the clone was built from version 1 and the "Updates
        // available" section lists it.
        original.versionCode = 2;
        install(original);
        // Drains every queued start, so each test's nextStarted sees only intents it caused.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the first run's onboarding screen
        }
    }

    @After
    public void tearDown() {
        Licensing.setPurchasedForTesting(PremiumFeature.class, false);
    }

    /**
     * Forces a reload and waits until the adapter has at least one item, since the data loads
     * asynchronously.
     */
    ClonedAppsMasterFragment openTab() throws Exception {
        activity.showClonedAppsTab();
        ClonedAppsMasterFragment fragment = activity.getClonedAppsTab().master;
        fragment.updateData();
        await(() -> fragment.mAdapter.getCount() > 0);
        return fragment;
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) { return view; }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) { return found; }
        }
        return null;
    }

    /**
     * Only the TextView's own visibility is checked, and each text is followed by '|'. A row with
     * an "Update" button therefore contains "Update|". ViewGroups are always descended into.
     */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * The text is usually inside a clickable parent, so the click goes to the nearest clickable
     * ancestor. The looper then idles 200 ms so the click's work runs.
     */
    static void click(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Builds a fresh view for the position with no recycled view, so listeners are bound by the
     * adapter's getView.
     */
    View row(ClonedAppsMasterFragment fragment, int position) {
        return fragment.mAdapter.getView(position, null, fragment.getListView());
    }

    /** Opens the clone's popup from its row's menu button and taps an entry. */
    void popup(ClonedAppsMasterFragment fragment, String entry) {
        // The last adapter position is the clone's row in the final "Cloned apps" section.
        row(fragment, fragment.mAdapter.getCount() - 1).findViewById(R.id.menu_button).performClick();
        ShadowLooper.idleMainLooper();
        click(dialog().getWindow().getDecorView(), entry);
    }

    /**
     * Taken from the application's shadow, which records starts from any context; it returns null
     * once the queue is empty, which the tests use to mean that nothing started.
     */
    Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void listsClonesInSectionsWithBadgeAndUpdatesThroughTheHeaderButton() throws Exception {
        // Starring the clone adds a "Starred apps" section in front.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet(ApkPaths.PREF_STARRED_APPS, new HashSet<>(Collections.singletonList(clone.packageName))).commit();
        ClonedAppsMasterFragment fragment = openTab();
        // Four headers, each followed by the one clone; a null entry means a clone row, whose text
        // must start with the package name.
        String[] expected = {"Starred apps", null, "Updates available", null, "Recently installed", null, "Cloned apps", null};
        assertEquals(expected.length, fragment.mAdapter.getCount());
        for (int i = 0; i < expected.length; i++) {
            String rowText = texts(row(fragment, i));
            assertTrue(rowText, rowText.startsWith(expected[i] != null ? expected[i] : clone.packageName));
        }
        // Row 3 is the clone under "Updates available", which has an Update button.
        assertTrue(texts(row(fragment, 3)).contains("Update|"));
        // The tab title must differ from the bare label, which is how the badge is checked here.
        assertNotEquals("CLONED APPS", ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).getText().toString());

        File apk = new File(clone.applicationInfo.sourceDir);
        // A zero timestamp lets the later check show that the file was rewritten.
        apk.setLastModified(0);
        // Row 2 is the "Updates available" header, which has the "Update all" button.
        click(row(fragment, 2), "Update all");
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, nextStarted().getAction());
        assertTrue("rebuilt from the original", apk.lastModified() > 0);
        // The rebuilt archive must still carry the clone's package name, not the original's.
        assertEquals(clone.packageName, pm.getPackageArchiveInfo(apk.getPath(), 0).packageName);
    }

    @Test
    public void popupLaunchesUninstallsShowsInfoSettingsAndTools() throws Exception {
        // Registers a launcher activity with a MAIN/LAUNCHER filter, so "Launch" has an activity
        // to resolve.
        ComponentName launcher = new ComponentName(clone.packageName, clone.packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(launcher, filter);
        ClonedAppsMasterFragment fragment = openTab();

        popup(fragment, "Launch");
        assertEquals(launcher, nextStarted().getComponent());
        popup(fragment, "Uninstall");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:" + clone.packageName, intent.getDataString());
        popup(fragment, "App info");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
        // Each tool entry must start its activity explicitly and pass the clone's package as
        // "package_name".
        for (Object[] tool : new Object[][]{{"Preferences editor", PreferencesEditorActivity.class},
                {"Hosts blocker", ManageBlockedHostsActivity.class}, {"File-access monitor", FileAccessMonitorActivity.class}}) {
            popup(fragment, (String) tool[0]);
            intent = nextStarted();
            assertEquals(((Class<?>) tool[1]).getName(), intent.getComponent().getClassName());
            assertEquals(clone.packageName, intent.getStringExtra("package_name"));
        }
        popup(fragment, "Layout inspector");
        // Without a purchase, "Layout inspector" starts nothing and shows the premium-feature info
        // instead.
        assertNull(nextStarted());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(context.getString(R.string.app_settings_premium_feature_info)));

        popup(fragment, "Report an issue");
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(clone.packageName));

        popup(fragment, "Settings");
        ClonedAppsDetailFragment detail = activity.getClonedAppsTab().detail;
        // The detail screen loads its settings asynchronously, so the test waits for them.
        await(() -> detail.mCloneSettings != null);
        assertTrue(detail.mCloneSettings.bundleOriginalApp && detail.mCloneSettings.appDataExportImport);
    }

    @Test
    public void exportsAndImportsAppDataThroughPickersOnlyWhenPurchased() throws Exception {
        ClonedAppsMasterFragment fragment = openTab();
        popup(fragment, "Export app data");
        // button1 is the confirm dialog's positive button.
        dialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(context.getString(R.string.app_settings_premium_feature_info)));
        // Unpaid, no picker is started.
        assertNull(nextStarted());

        Licensing.setPurchasedForTesting(PremiumFeature.class, true);
        for (String entry : new String[]{"Export app data", "Import app data"}) {
            popup(fragment, entry);
            dialog().findViewById(android.R.id.button1).performClick();
            ShadowLooper.idleMainLooper();
            Intent picker = nextStarted();
            assertEquals(entry.startsWith("Export") ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            Uri uri = Uri.parse("content://docs/app.data");
            // Called directly, as the picker returning uri would be; the same request code serves
            // both export and import.
            fragment.onActivityResult(ClonedAppsMasterFragment.REQUEST_CODE_EXPORT_IMPORT_APP_DATA, Activity.RESULT_OK, new Intent().setData(uri));
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // The last broadcast is the one the result just caused. It goes to the clone's package
            // and carries the URI.
            Intent broadcast = sent.get(sent.size() - 1);
            assertEquals(clone.packageName, broadcast.getPackage());
            assertEquals(uri, broadcast.getParcelableExtra("uri"));
            assertTrue(broadcast.getAction().contains(entry.startsWith("Export") ? "EXPORT" : "IMPORT"));
        }
    }

    @Test
    public void extractsTheBundledOriginalApkToSaveAndShare() throws Exception {
        ClonedAppsMasterFragment fragment = openTab();
        byte[] expected = FileUtils.readFileToByteArray(originalApk);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Uri savedUri = Uri.parse("content://docs/original.apk");
        shadowOf(context.getContentResolver()).registerOutputStream(savedUri, saved);
        // Extract dialog items: 0 saves, 1 shares, 2 and 3 add the APK to the original APKs tab,
        // with 3 also taking the clone's settings.
        for (int which = 0; which < 4; which++) {
            popup(fragment, "Extract original APK");
            ((androidx.appcompat.app.AlertDialog) dialog()).getListView().performItemClick(null, which, which);
            ShadowLooper.idleMainLooper();
            if (which == 0) {
                Intent save = nextStarted();
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
                shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(savedUri));
                assertArrayEquals(expected, saved.toByteArray());
            } else if (which == 1) {
                Intent share = nextStarted();
                // The share may be wrapped in a chooser, so the inner intent is unwrapped when
                // present.
                share = share.getParcelableExtra(Intent.EXTRA_INTENT) != null ? share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
                Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
                assertArrayEquals(expected, IOUtils.toByteArray(context.getContentResolver().openInputStream(uri)));
            } else {
                // added to the original APKs, whose settings screen opens; with settings, the clone's are loaded
                boolean withSettings = which == 3;
                // The idle inside the poll advances the clock 50 ms as well, so delayed work in
                // the settings screen can run.
                await(() -> {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    MyDetailFragment detail = (MyDetailFragment) activity.getOriginalApksTab().detail;
                    // bundleOriginalApp was on in the clone's settings, so it shows whether those
                    // settings were loaded.
                    return detail != null && detail.mCloneSettings.bundleOriginalApp == withSettings;
                });
            }
        }
    }

    @Test
    public void packageReplacedNotifiesAndTheNotificationUpdatesTheClone() throws Exception {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // EXTRA_UID is taken from the installed original's application info, as a replace
        // broadcast carries it.
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + original.packageName))
                .putExtra(Intent.EXTRA_UID, pm.getApplicationInfo(original.packageName, 0).uid);
        // Robolectric's broadcasts match manifest receivers by action only, so the receiver the manifest
        // resolves for the system's intent gets it directly.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(pm.queryBroadcastReceivers(replaced, 0).get(0).activityInfo.name).newInstance();
        // With update notifications off, a replace posts nothing.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("update_notifications", false).commit();
        receiver.onReceive(context, replaced);
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(notificationManager).size());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("update_notifications", true).commit();
        // The clone is reinstalled with the ignore-updates flag, and again nothing is posted.
        clone.applicationInfo.metaData.putBoolean(CloneTask.META_IGNORE_UPDATES, true);
        install(clone);
        receiver.onReceive(context, replaced);
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(notificationManager).size());

        // With the flag cleared, the replace posts a notification whose content intent opens
        // UpdateActivity.
        clone.applicationInfo.metaData.putBoolean(CloneTask.META_IGNORE_UPDATES, false);
        install(clone);
        receiver.onReceive(context, replaced);
        ShadowLooper.idleMainLooper();
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());

        // A zero timestamp lets the later check show that the update rewrote the clone.
        new File(clone.applicationInfo.sourceDir).setLastModified(0);
        var update = Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        UpdateActivity updateActivity = update.get();
        // Waits until an install has been started and the update activity is finishing.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null && updateActivity.isFinishing());
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, nextStarted().getAction());
        assertTrue("rebuilt from the original", new File(clone.applicationInfo.sourceDir).lastModified() > 0);
        // Runs the activity through destroy, after which its focus-poll runnable must no longer be
        // posted on its handler.
        update.pause().stop().destroy();
        assertFalse(updateActivity.handler.hasCallbacks(updateActivity.focusPollRunnable));
    }
}
