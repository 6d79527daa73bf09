/*
 * Tests the installed-apps tab. setUp registers fake packages with Robolectric's package manager:
 * Notes through Start.installApp, with an icon and a launcher activity, plus alpha, Zeta, a system
 * app and a disabled app through install(), each backed by a temporary zip. It then starts
 * MainActivity. Tests read the list with rows(), which uses each adapter item's toString, and
 * drive row menus by tapping dialog entries found through texts(), with idle() pumping the main
 * looper between steps. tearDown resets the static sShowSystemApps, which one test turns on and
 * which would otherwise carry over to later tests.
 */
package com.ralralor.appclones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import app.core.common.fragment.InstalledAppListFragment;
import app.core.main.ApkPaths;

import com.ralralor.appclones.activity.MainActivity;
import com.ralralor.appclones.fragment.OriginalAppsMasterFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/** The Apps tab: the list of installed apps, its sections, search and row menus. */
@RunWith(RobolectricTestRunner.class)
public class OriginalAppsTest extends AppTestCase {
    /**
     * start() sets activity and list. apk backs Zeta, Sys and Off, and the save test compares
     * saved bytes against it.
     */
    MainActivity activity;
    OriginalAppsMasterFragment list;
    File apk;

    @Before
    public void setUp() throws Exception {
        // alpha gets a zip with different content, so its file differs from apk.
        apk = zip("dex");
        Start.installApp("org.example.notes", "Notes", "2.1");
        install("org.example.alpha", "alpha", zip("a"), info -> { });
        install("org.example.zeta", "Zeta", apk, info -> { });
        install("org.example.sys", "Sys", apk, info -> info.flags = ApplicationInfo.FLAG_SYSTEM);
        install("org.example.off", "Off", apk, info -> info.enabled = false);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setApplicationIcon("org.example.notes", new ColorDrawable(Color.RED));
        ComponentName main = new ComponentName("org.example.notes", "org.example.notes.Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
        start();
    }

    void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.getOriginalAppsTab().master;
        idle();
        // the first start's onboarding screen
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    @After
    public void tearDown() {
        // The static flag outlives the activity, so it is reset for the next test.
        InstalledAppListFragment.sShowSystemApps = false;
    }

    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.mAdapter.getCount(); i++) {
            rows.add(list.mAdapter.getItem(i).toString());
        }
        return rows;
    }

    int row(String label) {
        // lastIndexOf picks the last match: after Notes is starred it appears under Starred and
        // again under All, and this resolves to the All row.
        return rows().lastIndexOf(label);
    }

    View rowView(String label) {
        ListView listView = list.getListView();
        return list.mAdapter.getView(row(label), null, listView);
    }

    /** Opens the row's menu and taps the entry. */
    void rowMenu(String label, int entry) throws Exception {
        rowView(label).findViewById(R.id.menu_button).performClick();
        idle();
        // Every text equal to the entry's string is matched, and its parent is clicked, not the
        // label itself.
        for (TextView text : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>())) {
            if (text.getText().toString().equals(activity.getString(entry))) {
                ((View) text.getParent()).performClick();
            }
        }
        idle();
    }

    static List<TextView> texts(View view, List<TextView> texts) {
        if (view instanceof TextView) {
            texts.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    static void idle() throws Exception {
        // Ten rounds of running the main looper with a 30 ms sleep each, about 300 ms of real time
        // for background loads to post.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
    }

    /**
     * The zip holds a single classes.dex whose bytes are the given string, so different strings
     * give files with different content.
     */
    static File zip(String content) throws Exception {
        File file = File.createTempFile("app", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    /**
     * versionName is always "3.0", so saved names end in _3.0.apk. Both source paths point at the
     * zip that save copies. setup runs last, so it can override enabled or flags.
     */
    static void install(String packageName, String label, File apk, Consumer<ApplicationInfo> setup) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "3.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        setup.accept(info.applicationInfo);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void listsInstalledAppsSortedWithSystemAppsOnlyWhenShown() throws Exception {
        // Sys and Off stay hidden by default. alpha sorts before "App Clones", so the order
        // ignores case.
        assertEquals(List.of("All", "alpha", "App Clones", "Notes", "Zeta"), rows());
        TextView text = rowView("Notes").findViewById(R.id.text);
        // Notes got an icon in setUp, and the row shows it as the start compound drawable.
        assertNotNull(text.getCompoundDrawablesRelative()[0]);

        shadowOf(activity).clickMenuItem(R.id.menu_show_system_apps);
        idle();
        assertTrue(rows().contains("Sys"));
        assertTrue(rows().contains("Off"));
    }

    @Test
    public void searchFiltersTheListAndItsReloads() throws Exception {
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu()
                .findItem(R.id.menu_settings_clone_search).getActionView();
        // "ze" matches only Zeta. A reload while the query is set keeps the filter, so Zebra joins
        // the list; once the query is cleared, a reload shows every app.
        search.setQuery("ze", false);
        idle();
        assertEquals(List.of("Zeta"), rows());
        install("org.example.zebra", "Zebra", apk, info -> { });
        list.updateData();
        idle();
        assertEquals(List.of("Zebra", "Zeta"), rows());

        search.setQuery("", false);
        install("org.example.moon", "Moon", apk, info -> { });
        list.updateData();
        idle();
        assertTrue(rows().containsAll(List.of("alpha", "Moon", "Zebra", "Zeta")));
    }

    @Test
    public void starredAndRecentlyClonedSections() throws Exception {
        // Taps Notes to open its detail and stars it, then records Zeta as recently cloned and
        // reloads. The expected order is Starred, Notes, Recently cloned, Zeta, All.
        list.getListView().performItemClick(null, row("Notes"), 0);
        idle();
        activity.getOriginalAppsTab().detail.getView().findViewById(R.id.star).performClick();
        ApkPaths.addRecentlyCloned(PreferenceManager.getDefaultSharedPreferences(activity), "org.example.zeta");
        activity.getOriginalAppsTab().showMaster();
        list.updateData();
        idle();
        assertEquals(List.of("Starred", "Notes", "Recently cloned", "Zeta", "All"), rows().subList(0, 5));

        // the recently cloned header's menu clears the section
        list.mAdapter.getItem(row("Recently cloned")).createPopupMenu(rowView("Zeta"), activity).show();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        idle();
        assertFalse(rows().contains("Recently cloned"));
    }

    @Test
    public void rowMenuLaunchesUninstallsAndShowsAppInfo() throws Exception {
        // Open starts the launcher activity registered in setUp. Uninstall starts nothing until
        // the confirmation's positive button, and then sends ACTION_DELETE.
        rowMenu("Notes", R.string.open);
        assertEquals("org.example.notes.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        rowMenu("Notes", R.string.app_info);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:org.example.notes", info.getDataString());
        rowMenu("Notes", R.string.uninstall);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_DELETE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void rowMenuSavesAndSharesTheApk() throws Exception {
        rowMenu("Zeta", R.string.save);
        File saved = File.createTempFile("saved", ".apk");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The suggested title is label_versionName.apk.
        assertEquals("Zeta_3.0.apk", request.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        // Polls up to 50 idle rounds until the copy has written bytes.
        for (int i = 0; i < 50 && saved.length() == 0; i++) {
            idle();
        }
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(saved.toPath()));

        rowMenu("Zeta", R.string.share);
        Intent chooser = null;
        for (int i = 0; i < 50 && chooser == null; i++) {
            idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void tabletMultiSelectSavesTheSelectedApks() throws Exception {
        ListView listView = list.getListView();
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, row("Zeta"), 0);
        listView.performItemClick(null, row("alpha"), 0);
        assertEquals(2, list.mActionModeHelper.selectedItems.size());
        // a selected row's view, reused for a row that is not selected, loses the highlight
        View selected = list.mAdapter.getView(row("Zeta"), null, listView);
        // Zeta's selected view has a highlight background, and reusing that view for Notes must
        // clear it.
        assertNotNull(selected.getBackground());
        assertNull(list.mAdapter.getView(row("Notes"), selected, listView).getBackground());
        list.mActionModeHelper.onActionItemClicked(list.mActionModeHelper.actionMode.getMenu().findItem(R.id.item_save));
        File dir = Files.createTempDirectory("apks").toFile();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
        // Polls until both APKs have been written to the chosen directory.
        for (int i = 0; i < 50 && dir.list().length < 2; i++) {
            idle();
        }
        // TreeSet uses case-sensitive String order, so "Zeta_3.0.apk" sorts before
        // "alpha_3.0.apk".
        assertEquals(List.of("Zeta_3.0.apk", "alpha_3.0.apk"), List.of(new java.util.TreeSet<>(List.of(dir.list())).toArray()));
    }
}
