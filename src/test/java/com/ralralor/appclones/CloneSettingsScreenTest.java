/*
 * Drives MyDetailFragment, the clone-settings screen, through MainActivity. setUp installs three
 * packages and opens the Notes screen; helpers click preferences, fill text dialogs, pick list
 * rows, open the header's settings menu by row label, and answer file requests with a chosen file.
 * Dialog contents are read back by walking view trees for text. Each test checks both the screen's
 * mCloneSettings object and the preference rows that show it, with premium paths switched through
 * Licensing.setPurchasedForTesting.
 */
package com.ralralor.appclones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.os.Bundle;
import android.preference.*;
import android.view.*;
import android.widget.*;

import app.core.main.ApkPaths;
import app.shared.core.billing.Licensing;
import app.shared.core.billing.products.PremiumFeature;

import com.ralralor.appclones.activity.MainActivity;
import com.ralralor.appclones.fragment.*;

import java.io.*;
import java.nio.file.Files;
import java.util.zip.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The clone-settings screen of installed apps, opened from the Apps tab, and its options. */
@RunWith(RobolectricTestRunner.class)
public class CloneSettingsScreenTest extends AppTestCase {
    MainActivity activity;
    MyDetailFragment screen;

    @Before
    public void setUp() throws Exception {
        Start.installApp("org.example.notes", "Notes", "2.1");
        // an app bundle with native libraries and expansion files
        install("org.example.game", zip("lib/x86/libgame.so", "elf"), info -> info.splitSourceDirs = new String[] {info.sourceDir});
        // A ten-byte file in the game's folder under the expansion-files directory gives the
        // screen an expansion file to report.
        File obb = new File(ApkPaths.getExpansionFilesDir(), "org.example.game/main.obb");
        obb.getParentFile().mkdirs();
        Files.write(obb.toPath(), new byte[10]);
        // an installed clone of Notes carrying its settings
        install("org.example.notes2", zip(ApkPaths.SETTINGS_ENTRY, "{\"customAndroidId\":\"fromClone\"}"), info -> {
            // Names Notes as this package's original; the test that loads from an installed clone
            // expects this package's settings entry, fromClone.
            info.metaData = new Bundle();
            info.metaData.putString(ApkPaths.META_ORIGINAL_PACKAGE_NAME, "org.example.notes");
        });
        // setup() takes the activity through create, start and resume before the screen is opened.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = open("Notes");
    }

    /**
     * Tests here can buy premium partway through; this clears the purchase again.
     */
    @After
    public void tearDown() { Licensing.setPurchasedForTesting(PremiumFeature.class, false); }

    /**
     * Every package installed this way gets the label Game and version name 3.0; setup can change
     * the ApplicationInfo, such as meta-data or split paths, before it reaches the shadow package
     * manager.
     */
    static void install(String packageName, File apk, java.util.function.Consumer<ApplicationInfo> setup) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "3.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = "Game";
        info.applicationInfo.enabled = true;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        setup.accept(info.applicationInfo);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Arguments alternate entry name and content: zip("a", "x", "b", "y") writes two entries, each
     * content encoded as UTF-8.
     */
    static File zip(String... entries) throws Exception {
        File file = File.createTempFile("app", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        return file;
    }

    /**
     * Ten rounds of looper idling with 30 ms sleeps, about 300 ms of real time, so background work
     * can post results and the looper run them.
     */
    static void idle() throws Exception {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
    }

    /**
     * Idles first so the Apps list has loaded, clicks every row whose text equals the label, then
     * idles again so the detail pane exists; the cast expects that pane to be a MyDetailFragment.
     */
    MyDetailFragment open(String label) throws Exception {
        idle();
        OriginalAppsMasterFragment master = activity.getOriginalAppsTab().master;
        for (int i = 0; i < master.mAdapter.getCount(); i++) {
            if (label.equals(master.mAdapter.getItem(i).toString())) {
                master.getListView().performItemClick(null, i, i);
            }
        }
        idle();
        return (MyDetailFragment) activity.getOriginalAppsTab().detail;
    }

    Preference pref(String key) { return screen.findPreference(key); }

    boolean checked(String key) { return ((CheckBoxPreference) pref(key)).isChecked(); }

    /**
     * Calls performClick(PreferenceScreen) reflectively with this screen, as the preference list
     * does on a tap, so the preference's dialog or change handling runs.
     */
    void click(Preference preference) throws Exception {
        Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class)
                .invoke(preference, screen.getPreferenceScreen());
        idle();
    }

    void click(String key) throws Exception { click(pref(key)); }

    /**
     * Opens the preference's text dialog, replaces the text and presses OK, committing it the way
     * a user would.
     */
    void edit(EditTextPreference preference, String text) throws Exception {
        click(preference);
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    void edit(String key, String text) throws Exception { edit((EditTextPreference) pref(key), text); }

    /**
     * Passes the child view at that index, counted from the first visible row, with both position
     * and id set to the index.
     */
    static void pick(ListView items, int position) throws Exception {
        items.performItemClick(items.getChildAt(position), position, position);
        idle();
    }

    /**
     * The app's own dialogs are read as androidx AlertDialog, while preference dialogs are the
     * framework's android.app.AlertDialog, as edit shows.
     */
    static androidx.appcompat.app.AlertDialog latest() { return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog(); }

    static ListView dialogList() { return latest().getListView(); }

    /**
     * Depth-first search for the first view of the type whose text equals the given text exactly;
     * a null text matches any view of the type. A non-null text needs a TextView type, because of
     * the cast.
     */
    static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Collects the text of every TextView in the tree, depth-first and one per line, so a test can
     * check a whole dialog with contains.
     */
    static String texts(View view) {
        StringBuilder b = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            b.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }

    static String dialogTexts() { return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()); }

    /**
     * Header views open the info dialogs, the settings menu and the cloning flow.
     */
    void header(int id) throws Exception {
        screen.getView().findViewById(id).performClick();
        idle();
    }

    /**
     * Opens the settings menu from the header, finds the row's TextView by exact label and returns
     * its parent, which takes the click.
     */
    View menuRow(String label) throws Exception {
        header(R.id.settings);
        return (View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, label).getParent();
    }

    void menu(String label) throws Exception {
        menuRow(label).performClick();
        idle();
    }

    void menu(int label) throws Exception { menu(str(label)); }

    /**
     * Answers the most recent startActivityForResult, the request the last menu action made, with
     * RESULT_OK and a file URI, as if the user had chosen that file.
     */
    void deliver(File file) throws Exception {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    String str(int resId) { return activity.getString(resId); }

    @Test
    public void optionsOfEachKindChangeTheSettings() throws Exception {
        // One option of each kind is exercised: check boxes, a list, a single-line text and a
        // multi-line text.
        click("allowScreenshots");
        assertTrue(screen.mCloneSettings.allowScreenshots);
        // turning on "Block screenshots" turns off its conflicting option
        click("preventScreenshots");
        assertTrue(screen.mCloneSettings.preventScreenshots);
        assertFalse(screen.mCloneSettings.allowScreenshots);
        assertFalse(checked("allowScreenshots"));

        // Picking index 1 must store RotationLock.values()[1] and show entry 1 as the summary, so
        // entry order has to follow enum order.
        ListPreference list = (ListPreference) pref("rotationLock");
        click(list);
        pick(((AlertDialog) list.getDialog()).getListView(), 1);
        assertEquals(CloneSettings.RotationLock.values()[1], screen.mCloneSettings.rotationLock);
        assertEquals(list.getEntries()[1], list.getSummary());

        edit("customAndroidId", "abc123");
        assertEquals("abc123", screen.mCloneSettings.customAndroidId);
        assertEquals("abc123", pref("customAndroidId").getSummary());

        // Each line becomes its own entry: two lines give a size of 2.
        edit("hideOtherApps", "com.a\ncom.b");
        assertEquals(2, screen.mCloneSettings.hideOtherApps.size());
        assertTrue(screen.mCloneSettings.hideOtherApps.contains("com.b"));
    }

    @Test
    public void emptyNameGivesTheLabelBack() throws Exception {
        // The name field is the screen's first preference.
        EditTextPreference name = (EditTextPreference) screen.getPreferenceScreen().getPreference(0);
        edit(name, "Work notes");
        assertEquals("Work notes", screen.mCloneSettings.name);
        // An empty name falls back to the app label, Notes, in both the settings and the summary.
        edit(name, "");
        assertEquals("Notes", screen.mCloneSettings.name);
        assertEquals("Notes", name.getSummary());
    }

    @Test
    public void starredOptionShowsInTheStarredCategory() throws Exception {
        // The category's first row opens a list of options to star; keep screen on is picked from
        // it and confirmed.
        click(((PreferenceGroup) pref("category_starred_options")).getPreference(0));
        ListView items = dialogList();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(str(R.string.pref_keep_screen_on))) {
                pick(items, i);
            }
        }
        latest().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        PreferenceGroup starred = (PreferenceGroup) pref("category_starred_options");
        // After confirming, the category holds two rows: the first row and the newly starred
        // keepScreenOn, whose click sets the setting.
        assertEquals(2, starred.getPreferenceCount());
        click(starred.getPreference(1));
        assertTrue(screen.mCloneSettings.keepScreenOn);
        // the row on its own screen shows the change too
        assertTrue(((CheckBoxPreference) ((PreferenceGroup) pref("category_display_options")).findPreference("keepScreenOn")).isChecked());
    }

    @Test
    public void settingsAreSavedOnStopAndLoadedOnOpen() throws Exception {
        // Showing the master list stops the detail screen; the test expects that stop to save, and
        // the reopened screen to load the change.
        click("preventScreenshots");
        activity.getOriginalAppsTab().showMaster();
        screen = open("Notes");
        assertTrue(screen.mCloneSettings.preventScreenshots);
        assertTrue(checked("preventScreenshots"));
    }

    @Test
    public void cloneNumberKeepsSettingsPerNumber() throws Exception {
        click("preventScreenshots");
        // Turns on per-number settings and writes one byte as clone 1's launcher icon before
        // numbers are switched.
        click("cloneNumber.individual");
        try (java.io.OutputStream os = screen.getAssetProvider().getOutputStream(app.core.common.settings.AssetProvider.AssetType.LAUNCHER_ICON)) {
            os.write(1);
        }
        // Clone 2 starts without clone 1's choice; switching back to 1 restores both the option
        // and the icon.
        edit("cloneNumber", "2");
        assertEquals(2, screen.mCloneSettings.cloneNumber);
        assertFalse(checked("preventScreenshots"));
        edit("cloneNumber", "1");
        assertTrue(screen.mCloneSettings.preventScreenshots);
        assertNotNull("clone 1 keeps its icon", screen.getAssetProvider().getInputStream(app.core.common.settings.AssetProvider.AssetType.LAUNCHER_ICON));
        // Entering 0 leaves the number at 1.
        edit("cloneNumber", "0");
        assertEquals(1, screen.mCloneSettings.cloneNumber);
    }

    @Test
    public void resetCopyAndPaste() throws Exception {
        // With nothing changed, Reset is disabled; the menu is dismissed before a value is
        // changed.
        assertFalse(menuRow(str(R.string.title_reset)).isEnabled());
        ShadowDialog.getLatestDialog().dismiss();
        edit("customAndroidId", "abc123");
        // Copy keeps the current settings, Reset clears customAndroidId to null, and Paste brings
        // abc123 back into the row's summary.
        menu(R.string.title_copy);
        menu(R.string.title_reset);
        assertNull(screen.mCloneSettings.customAndroidId);
        menu(R.string.title_paste);
        assertEquals("abc123", pref("customAndroidId").getSummary());
    }

    @Test
    public void sendingSettingsToTheCloneNeedsTheRuntimeFeature() throws Exception {
        // Without the runtime feature bought, the action shows an upgrade toast that names that
        // feature.
        menu(R.string.title_send_settings_to_clone);
        assertEquals(activity.getString(R.string.title_to_use_feature_please_upgrade, str(R.string.title_runtime_modding_options)),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveAndLoadSettingsFiles() throws Exception {
        // A temporary file receives the saved JSON, whose text must contain the option's name.
        File file = File.createTempFile("settings", ".json");
        click("preventScreenshots");
        menu(R.string.save_to_file);
        deliver(file);
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("preventScreenshots"));
        // Turning the option off again lets the later load show whether it was read back from the
        // file.
        click("preventScreenshots");
        // loading is premium: the unpaid stand-in shows the premium notice
        menu(R.string.load_from_file);
        assertTrue(dialogTexts().contains(str(R.string.title_available_in_premium_version)));

        // After buying premium the screen is opened again, then settings are loaded from the saved
        // file, from a zip with a settings entry, and from the installed clone chosen in a list.
        Licensing.setPurchasedForTesting(PremiumFeature.class, true);
        screen = open("Notes");
        menu(R.string.load_from_file);
        deliver(file);
        assertTrue(checked("preventScreenshots"));
        menu(R.string.title_load_settings_from_cloned_apk_file);
        deliver(zip(ApkPaths.SETTINGS_ENTRY, "{\"customAndroidId\":\"fromApk\"}"));
        assertEquals("fromApk", pref("customAndroidId").getSummary());
        menu(R.string.title_load_settings_from_cloned_installed_app);
        pick(dialogList(), 0);
        assertEquals("fromClone", screen.mCloneSettings.customAndroidId);
    }

    @Test
    public void setDefaultIsPremiumAndCustomDefaultsAreListed() throws Exception {
        // Without premium, setting defaults shows the premium dialog.
        menu(R.string.title_set_default_settings);
        assertTrue(dialogTexts().contains(str(R.string.title_available_in_premium_version)));

        Licensing.setPurchasedForTesting(PremiumFeature.class, true);
        screen = open("Notes");
        edit("customAndroidId", "work");
        menu(R.string.title_set_default_settings);
        // With premium, the list's last row asks for a name, and the current settings are stored
        // as a default called Work.
        pick(dialogList(), dialogList().getCount() - 1);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) find(ask.getWindow().getDecorView(), EditText.class, null)).setText("Work");
        ((androidx.appcompat.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // Clearing the value and then choosing Work from the menu must bring work back.
        edit("customAndroidId", "");
        menu("Work");
        assertEquals("work", screen.mCloneSettings.customAndroidId);

        // the installed clone's screen, on its own tab, saves its own settings for this app
        activity.showClonedAppsTab();
        idle();
        ClonedAppsMasterFragment clones = activity.getClonedAppsTab().master;
        // updateData reloads the list so the clone installed in setUp is present; its row opens a
        // dialog whose Settings row opens the clone's own screen.
        clones.updateData();
        idle();
        for (int i = 0; i < clones.mAdapter.getCount(); i++) {
            if ("org.example.notes2".equals(clones.mAdapter.getItem(i).packageName)) {
                clones.getListView().performItemClick(clones.mAdapter.getView(i, null, clones.getListView()), i, i);
            }
        }
        ((View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, str(R.string.settings)).getParent()).performClick();
        // Moves the looper clock 200 ms ahead for work posted with a delay, then idles as usual.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        idle();
        screen = (MyDetailFragment) activity.getClonedAppsTab().detail;
        assertEquals("fromClone", screen.mCloneSettings.customAndroidId);
        // From the clone's screen, the set-default menu's first row must store the clone's
        // settings under DEFAULT_ plus the original's package name.
        menu(R.string.clone_settings_menu_set_default);
        pick(dialogList(), 0);
        assertEquals("fromClone", CloneSettingsRepository.getInstance(activity).loadCloneSettings("DEFAULT_org.example.notes").cloneSettings.customAndroidId);
    }

    @Test
    public void headerDialogsChangeTheSettingsAndRows() throws Exception {
        // The game package has the split, native library and expansion file set up in setUp.
        screen = open("Game");
        header(R.id.version_name);
        assertTrue(dialogTexts().contains("org.example.game"));
        header(R.id.app_bundle);
        assertTrue(dialogTexts().contains(activity.getString(R.string.message_app_bundle_info, "Game")));
        // Ticking the dialog's check box must change the setting and its row at once, without a
        // confirm button.
        header(R.id.expansion_files);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.preserve_checkbox)).setChecked(true);
        assertTrue(screen.mCloneSettings.preserveExpansionFiles);
        assertTrue(checked("preserveExpansionFiles"));
        // The split dialog's skip check box must tick the skipNativeLibraries row.
        header(R.id.split_apks);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.skip_native_libraries_checkbox)).setChecked(true);
        assertTrue(checked("skipNativeLibraries"));
    }

    @Test
    public void premiumOptionsNeedPremiumToClone() throws Exception {
        // The privacy screen starts with a premium notice row.
        PreferenceGroup privacy = (PreferenceGroup) pref("screen_privacy_options");
        assertEquals(str(R.string.pref_premium_notice_summary), privacy.getPreference(0).getSummary());
        // After a non-premium option the cloning button shows no premium prompt; after
        // preventScreenshots it does.
        click("flipIcon");
        header(R.id.fab);
        assertFalse(dialogTexts().contains(str(R.string.premium_option_title)));
        click("preventScreenshots");
        header(R.id.fab);
        assertTrue(dialogTexts().contains(str(R.string.premium_option_title)));
    }
}
