package com.ralralor.appclones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import app.core.common.fragment.AppListFragment2;
import app.core.main.ApkPaths;

import com.ralralor.appclones.activity.MainActivity;
import com.ralralor.appclones.fragment.OriginalAppsMasterFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The Apps tab: the list of installed apps, its sections, search and row menus. */
@RunWith(RobolectricTestRunner.class)
public class OriginalAppsTest {
    MainActivity activity;
    OriginalAppsMasterFragment list;
    File apk;

    @Before
    public void setUp() throws Exception {
        apk = CloneSettingsScreenTest.zip("classes.dex", "dex");
        Start.installApp("org.example.notes", "Notes", "2.1");
        CloneSettingsScreenTest.install("org.example.alpha", CloneSettingsScreenTest.zip("classes.dex", "a"), info -> info.nonLocalizedLabel = "alpha");
        CloneSettingsScreenTest.install("org.example.zeta", apk, info -> info.nonLocalizedLabel = "Zeta");
        CloneSettingsScreenTest.install("org.example.sys", apk, info -> {
            info.nonLocalizedLabel = "Sys";
            info.flags = ApplicationInfo.FLAG_SYSTEM;
        });
        CloneSettingsScreenTest.install("org.example.off", apk, info -> {
            info.nonLocalizedLabel = "Off";
            info.enabled = false;
        });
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
        CloneSettingsScreenTest.idle();
        // the first start's onboarding screen
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    @After
    public void tearDown() {
        AppListFragment2.sShowSystemApps = false;
    }

    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.mAdapter.getCount(); i++) {
            rows.add(list.mAdapter.getItem(i).toString());
        }
        return rows;
    }

    int row(String label) {
        return rows().lastIndexOf(label);
    }

    View rowView(String label) {
        ListView listView = list.getListView();
        return list.mAdapter.getView(row(label), null, listView);
    }

    /** Opens the row's menu and taps the entry. */
    void rowMenu(String label, int entry) throws Exception {
        rowView(label).findViewById(R.id.menu_button).performClick();
        CloneSettingsScreenTest.idle();
        ((View) CloneSettingsScreenTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(entry)).getParent()).performClick();
        CloneSettingsScreenTest.idle();
    }

    @Test
    public void listsInstalledAppsSortedWithSystemAppsOnlyWhenShown() throws Exception {
        assertEquals(List.of("All", "alpha", "App Clones", "Notes", "Zeta"), rows());
        TextView text = rowView("Notes").findViewById(R.id.text);
        assertNotNull(text.getCompoundDrawablesRelative()[0]);

        shadowOf(activity).clickMenuItem(R.id.menu_show_system_apps);
        CloneSettingsScreenTest.idle();
        assertTrue(rows().contains("Sys"));
        assertTrue(rows().contains("Off"));
    }

    @Test
    public void searchFiltersTheList() throws Exception {
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu()
                .findItem(R.id.menu_settings_clone_search).getActionView();
        search.setQuery("ze", false);
        CloneSettingsScreenTest.idle();
        assertEquals(List.of("Zeta"), rows());
    }

    @Test
    public void starredAndRecentlyClonedSections() throws Exception {
        list.getListView().performItemClick(null, row("Notes"), 0);
        CloneSettingsScreenTest.idle();
        activity.getOriginalAppsTab().detail.getView().findViewById(R.id.star).performClick();
        ApkPaths.addRecentlyCloned(PreferenceManager.getDefaultSharedPreferences(activity), "org.example.zeta");
        activity.getOriginalAppsTab().showMaster();
        list.updateData();
        CloneSettingsScreenTest.idle();
        assertEquals(List.of("Starred", "Notes", "Recently cloned", "Zeta", "All"), rows().subList(0, 5));

        // the recently cloned header's menu clears the section
        list.mAdapter.getItem(row("Recently cloned")).createPopupMenu(rowView("Zeta"), activity).show();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        CloneSettingsScreenTest.idle();
        assertFalse(rows().contains("Recently cloned"));
    }

    @Test
    public void rowMenuLaunchesUninstallsAndShowsAppInfo() throws Exception {
        rowMenu("Notes", R.string.open);
        assertEquals("org.example.notes.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        rowMenu("Notes", R.string.app_info);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:org.example.notes", info.getDataString());
        rowMenu("Notes", R.string.uninstall);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CloneSettingsScreenTest.idle();
        assertEquals(Intent.ACTION_DELETE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void rowMenuSavesAndSharesTheApk() throws Exception {
        rowMenu("Zeta", R.string.save);
        File saved = File.createTempFile("saved", ".apk");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Zeta_3.0.apk", request.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        for (int i = 0; i < 50 && saved.length() == 0; i++) {
            CloneSettingsScreenTest.idle();
        }
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(saved.toPath()));

        rowMenu("Zeta", R.string.share);
        Intent chooser = null;
        for (int i = 0; i < 50 && chooser == null; i++) {
            CloneSettingsScreenTest.idle();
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
        list.mActionModeHelper.onActionItemClicked(list.mActionModeHelper.actionMode.getMenu().findItem(R.id.item_save));
        File dir = Files.createTempDirectory("apks").toFile();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
        for (int i = 0; i < 50 && dir.list().length < 2; i++) {
            CloneSettingsScreenTest.idle();
        }
        assertEquals(List.of("Zeta_3.0.apk", "alpha_3.0.apk"), List.of(new java.util.TreeSet<>(List.of(dir.list())).toArray()));
    }
}
