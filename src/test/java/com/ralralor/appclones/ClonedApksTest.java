/*
 * Robolectric tests for the Cloned APKs tab, run against an APK that a real clone task writes.
 * setUp builds the main activity and starts a CloneTask for a fake app whose source is the build's
 * resources.ap_. It then opens the tab and drives the main looper until the list holds four rows.
 * The helpers read the list through its adapter: popup opens the menu of the release row and taps
 * an entry by its visible text, and nextStarted drains the activity's queue of started intents
 * until one matches. Every test relies on setUp having left the clone file on disk and the list
 * filled.
 */
package com.ralralor.appclones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.main.ApkPaths;
import app.core.main.CloneTask;
import app.core.main.util.CloningProgressHandler;
import base.cloner.app.AppInfoHolder;
import app.shared.core.billing.Licensing;
import app.shared.core.billing.products.PremiumFeature;
import com.ralralor.appclones.activity.MainActivity;
import com.ralralor.appclones.fragment.ClonedApksDetailFragment;
import com.ralralor.appclones.activity.RootInstallerActivity;
import com.ralralor.appclones.update.UpdateReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Issue 9: the Cloned APKs tab, with an APK the clone task made. */
@RunWith(RobolectricTestRunner.class)
public class ClonedApksTest extends AppTestCase {
    /**
     * Application context, used for clone paths, string resources, preferences and the content
     * resolver.
     */
    final Context context = RuntimeEnvironment.getApplication();
    MainActivity activity;
    /**
     * Where setUp expects the task to write the clone: the cloned APKs directory plus the clone
     * package name and ".apk". Tests check its length and whether it still exists.
     */
    File clone;
    String clonePkg;

    /**
     * Polls up to 3600 times. Each pass advances the main looper's clock by 50 ms and also sleeps
     * 50 ms of real time, so background work gets about three minutes.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Checks the condition once more instead of relying on the loop, so a condition that turns
        // true on the last pass still passes and any other outcome fails the test.
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApplicationInfo original = new ApplicationInfo();
        original.packageName = "org.example.chat";
        original.name = "Chat";
        // Both paths point at resources.ap_, the file whose bytes the extract step later compares
        // with what it gets back.
        original.sourceDir = original.publicSourceDir = new File("target/resources.ap_").getAbsolutePath();
        CloneSettings settings = new CloneSettings();
        settings.name = "Chat work";
        settings.cloneNumber = 2;
        settings.bundleOriginalApp = true;
        // Derived before the task starts, from the same package name and settings the task
        // receives, so the test can name the output file.
        clonePkg = ApkPaths.getClonePackageName(context, original.packageName, settings);
        clone = new File(ApkPaths.getClonedApksDir(context), clonePkg + ".apk");
        // start runs the task without waiting for it; the waitFor below keeps the looper moving
        // until the tab shows the result.
        new CloneTask(activity, new CloningProgressHandler(activity), original, null, false, settings, null).start();
        activity.showClonedApksTab();
        waitFor(() -> rows().size() == 4); // install header, its row, release header, its row
    }

    /**
     * Returns an empty list until the tab, its master fragment and that fragment's view all exist,
     * so waitFor can poll it safely from the start. Every adapter item, headers included, is cast
     * to AppInfoHolder.
     */
    List<AppInfoHolder> rows() {
        List<AppInfoHolder> rows = new ArrayList<>();
        if (activity.getClonedApksTab() == null || activity.getClonedApksTab().master == null
                || activity.getClonedApksTab().master.getView() == null) return rows;
        ListView list = activity.getClonedApksTab().master.getListView();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.add((AppInfoHolder) list.getAdapter().getItem(i));
        return rows;
    }

    /**
     * Builds a fresh row view with no recycled view, so clicks reach the listeners that getView
     * binds and not views on screen.
     */
    View rowView(int position) {
        ListView list = activity.getClonedApksTab().master.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * A one-element array lets the lambda hand back its result. Each poll takes intents off the
     * queue in order and drops the ones that don't match, so later calls can't see them. Matching
     * by component class name lets explicit intents such as the one for RootInstallerActivity be
     * found.
     */
    Intent nextStarted(String action) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; )
                if (action.equals(i.getAction()) || (i.getComponent() != null && action.equals(i.getComponent().getClassName())))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the string; returns null
     * if none matches.
     */
    static View find(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the entry of the latest dialog (popup sheet) whose text is the given string resource. */
    static void tap(int textRes) {
        View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(textRes));
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Gives the click's posted work 200 ms of looper time to run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    void popup(int entry) {
        // Position 3 is the row under the release header, going by the four-row layout setUp waits
        // for.
        rowView(3).findViewById(R.id.menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(entry);
    }

    String dialogText() {
        return ClonedAppsTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void popupInstallsSavesSharesReportsExtractsAndDeletes() throws Exception {
        popup(R.string.menu_item_install);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, nextStarted(Intent.ACTION_INSTALL_PACKAGE).getAction());
        // At this point no purchase is set, so export must show the premium-only message; the
        // purchase is granted only afterwards.
        popup(R.string.export_clones_menu_item); // unpaid: export is premium
        assertTrue(dialogText().contains(context.getString(R.string.can_only_export_purchased_apps_message)));
        Licensing.setPurchasedForTesting(PremiumFeature.class, true);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Uri savedUri = Uri.parse("content://docs/saved.apk");
        // Anything written to savedUri through the content resolver lands in saved.
        shadowOf(context.getContentResolver()).registerOutputStream(savedUri, saved);
        popup(R.string.export_clones_menu_item);
        Intent save = nextStarted(Intent.ACTION_CREATE_DOCUMENT);
        // Plays the document picker returning savedUri, which lets the export write there.
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(savedUri));
        // The export is complete when the byte count equals the clone file's length.
        waitFor(() -> saved.size() == clone.length());
        popup(R.string.export_clones_share);
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent share = nextStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        popup(R.string.menu_item_report_issue);
        assertTrue(ShadowDialog.getLatestDialog().getClass().getName(), dialogText().contains("Chat work"));
        // Item 1 of the extract dialog is expected to lead to a chooser sharing the bundled
        // original.
        popup(R.string.menu_item_extract_original_apk);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent extracted = nextStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream must match resources.ap_ byte for byte, the file setUp gave as the
        // original's source.
        assertArrayEquals(FileUtils.readFileToByteArray(new File("target/resources.ap_")),
                IOUtils.toByteArray(context.getContentResolver().openInputStream(extracted.getParcelableExtra(Intent.EXTRA_STREAM))));
        popup(R.string.dialog_button_delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the file to be removed and the list to empty.
        waitFor(() -> !clone.exists() && rows().isEmpty());
    }

    @Test
    public void settingsScreenReadsTheApkAndItsMenuSavesCopiesAndSetsDefault() throws Exception {
        popup(R.string.menu_item_edit_settings);
        waitFor(() -> activity.getClonedApksTab().detail instanceof ClonedApksDetailFragment
                && activity.getClonedApksTab().detail.getView() != null);
        ClonedApksDetailFragment detail = (ClonedApksDetailFragment) activity.getClonedApksTab().detail;
        // These values come back from the APK, matching what setUp passed to the task.
        assertEquals("Chat work", detail.mCloneSettings.name);
        assertEquals(2, detail.mCloneSettings.cloneNumber);
        View settings = detail.getView().findViewById(R.id.settings);
        settings.performClick();
        tap(R.string.copy_settings);
        // Copying stores the settings in the repository under the "CLIPBOARD" key.
        assertTrue(CloneSettingsRepository.getInstance(context).hasCloneSettings("CLIPBOARD"));
        settings.performClick();
        tap(R.string.set_as_default); // unpaid: premium only
        assertTrue(dialogText().contains(context.getString(R.string.title_available_in_premium_version)));
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Uri savedUri = Uri.parse("content://docs/chat.settings");
        shadowOf(context.getContentResolver()).registerOutputStream(savedUri, saved);
        settings.performClick();
        tap(R.string.save_to_file);
        shadowOf(activity).receiveResult(nextStarted(Intent.ACTION_CREATE_DOCUMENT), Activity.RESULT_OK, new Intent().setData(savedUri));
        // The saved file is expected to be JSON that holds the clone number 2.
        assertTrue(saved.toString("UTF-8").contains("\"cloneNumber\":2"));
    }

    @Test
    public void listsBadgesInstallsAllAndDeletesAfterInstall() throws Exception {
        // Row 3 shows the clone's label.
        assertEquals("Chat work", rows().get(3).toString());
        assertEquals(1, activity.clonedApksBadgeCount);
        // Row 0 is the install header, and its button starts the install.
        rowView(0).findViewById(R.id.button).performClick();
        Intent install = nextStarted(Intent.ACTION_INSTALL_PACKAGE);
        // The install URI is a FileProvider content URI whose last segment is the clone's file
        // name.
        assertEquals("content://com.ralralor.appclones.fileprovider/files/" + clone.getName(), install.getData().toString());

        // Set before the package-added broadcast, so the receiver sees the option when it runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("delete_apk_after_install", true).commit();
        Start.installApp(clonePkg, "Chat work", "1.0");
        // the system's package-added broadcast, delivered to the manifest's receiver
        new UpdateReceiver().onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + clonePkg)));
        waitFor(() -> !clone.exists());
    }

    @Test
    public void installsWithRoot() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("install_using_root", true).commit();
        rowView(0).findViewById(R.id.button).performClick();
        // With install_using_root set, the header button is expected to start
        // RootInstallerActivity rather than the package installer, so the match goes by class
        // name.
        Intent intent = nextStarted(RootInstallerActivity.class.getName());
        List<String> installed = new ArrayList<>();
        // Registered before the root activity is built, so its broadcast is caught.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                installed.add(i.getStringExtra("package_name"));
            }
        }, new IntentFilter("com.ralralor.appclones.action.APP_INSTALLED_INTERACTIVE"));
        RootInstallerActivity root = Robolectric.buildActivity(RootInstallerActivity.class, intent).setup().get();
        // The root installer finishes itself once it is done.
        waitFor(root::isFinishing);
        assertEquals(clonePkg, installed.get(0));
        // Exactly one install broadcast is expected, for the clone.
        assertFalse(installed.size() > 1);
    }
}
