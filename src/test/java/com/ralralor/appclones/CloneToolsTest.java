/*
 * Drives the clone tools end to end under Robolectric: setUp installs a plain package and a clone
 * made from it by makeClone with the hosts blocker and file-access monitor on, and binds a
 * CloneToolsService for each package through the shadow application. Each test opens a tool from
 * the clone's popup in MainActivity's cloned-apps tab via start, feeds data into the clone's
 * CloneRuntime, and checks what the tool's preference lists, adapters, dialogs and menus show and
 * write back. Helpers find views by text and click through the latest dialog, and await polls
 * because the tools fill in their data after opening. Licence flags set by tests are reset in
 * tearDown.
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
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import app.shared.core.billing.Licensing;
import app.shared.core.billing.products.PremiumFeature;
import com.ralralor.appclones.activity.*;
import com.ralralor.appclones.fragment.*;
import android.preference.*;
import app.base.core.license.feature.PremiumFeature2;
import app.base.core.monitor.FileAccessService;
import app.base.core.service.DataSource;
import app.base.core.service.CloneServiceConnection;
import clone.runtime.*;
import core.app.common.license.feature.PreferencesEditorFeature;
import core.app.common.prefs.IPreferencesService;
import tree.view.adapter.TreeNode;

/** Issue 11: the clone tools, opened from a clone's popup, against the clone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloneToolsTest extends AppTestCase {
    final Context context = RuntimeEnvironment.getApplication();
    final PackageManager pm = context.getPackageManager();
    /**
     * Main activity built in setUp; start opens every tool from it.
     */
    MainActivity main;
    /**
     * Package name of the clone made in setUp.
     */
    String clone;
    /**
     * Manifest-only APK backing the plain package's source dirs.
     */
    File plainApk;

    /**
     * Polls up to 300 times, each round advancing the main looper 100 ms and sleeping 50 ms of
     * real time so background work can finish: at most 15 seconds of real sleep and 30 seconds of
     * looper time. The final idle and assertion fail the test if the condition never held.
     */
    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    /** The clone's tools service, as Robolectric binds it: ids 1 preferences, 2 hosts and file log, 3 views. */
    void serve(String packageName) {
        // Each pair is a service id and a binder descriptor; id 2 carries two descriptors, so it
        // is bound twice with different intents.
        for (Object[] s : new Object[][]{{1, IPreferencesService.Stub.DESCRIPTOR}, {2, DataSource.Stub.DESCRIPTOR},
                {2, FileAccessService.Stub.DESCRIPTOR}, {3, DataSource.Stub.DESCRIPTOR}}) {
            Intent intent = CloneServiceConnection.createBindIntent(packageName, (Integer) s[0], (String) s[1]);
            // Robolectric does no real service binding, so the binder from a freshly created
            // CloneToolsService is registered as the answer to that exact intent.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), Robolectric.buildService(CloneToolsService.class, intent).create().get().onBind(intent));
        }
    }

    /** A clone the clone task makes (hosts blocker and file-access monitor on) and a plain package with no settings. */
    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The APK path becomes both source dirs so anything opening the package's APK finds the
        // file.
        plainApk = manifestOnlyApk(new File(context.getCacheDir(), "plain.apk"));
        PackageInfo plain = new PackageInfo();
        plain.packageName = "org.example.plain";
        plain.applicationInfo = new ApplicationInfo();
        plain.applicationInfo.packageName = plain.packageName;
        plain.applicationInfo.sourceDir = plain.applicationInfo.publicSourceDir = plainApk.getPath();
        shadowOf(pm).installPackage(plain);
        CloneSettings settings = new CloneSettings();
        settings.hostsBlocker = true;
        settings.fileAccessMonitor = true;
        // The clone is built from the plain package's ApplicationInfo with the two tools on, and
        // its PackageInfo is installed as a separate package.
        PackageInfo info = makeClone(main, plain.applicationInfo, settings);
        shadowOf(pm).installPackage(info);
        clone = info.packageName;
        // A launcher activity for the clone lets the relaunch check resolve a MAIN/LAUNCHER intent
        // to clone + ".Main".
        ComponentName launcher = new ComponentName(clone, clone + ".Main");
        shadowOf(pm).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(launcher, filter);
        // Both packages answer bind requests, so only a package outside these two, as in the
        // layout test, has no service.
        serve(clone);
        serve(plain.packageName);
        // Drains every activity started so far, so the getNextStartedActivity call in start
        // returns the tool's intent.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the first run's onboarding screen
        }
    }

    @After
    public void tearDown() {
        // Licence flags are global state; resetting them keeps premium-only paths locked for the
        // next test.
        Licensing.setPurchasedForTesting(PremiumFeature.class, false);
        Licensing.setPurchasedForTesting(PremiumFeature2.class, false);
        Licensing.setPurchasedForTesting(PreferencesEditorFeature.class, false);
    }

    /**
     * Depth-first pre-order search: the view is tested before its children and the first match in
     * child order wins; null when nothing matches.
     */
    static View find(View view, Predicate<View> test) {
        if (test.test(view)) { return view; }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) { return found; }
        }
        return null;
    }

    static View find(View view, String text) {
        // contentEquals compares the CharSequence, so spanned or builder text still matches the
        // plain string.
        return find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    static View sheet() {
        // Root view of the most recently shown dialog, the search root for popup entries and
        // dialog buttons.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static void click(View root, String text) {
        // A label is often a plain TextView inside a clickable row, so the walk climbs parents
        // until one is clickable.
        View view = find(root, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // 200 ms of looper time lets click handlers post their work and dialogs appear before the
        // caller looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Fills the first EditText in the latest dialog and returns its positive button, so callers
     * can check whether the input enabled it.
     */
    static View type(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
        return dialog.findViewById(android.R.id.button1);
    }

    static void ok(String text) {
        // The typed text must enable OK before it is clicked; the idle lets the dialog's result
        // reach the activity.
        View ok = type(text);
        assertTrue(ok.isEnabled());
        ok.performClick();
        ShadowLooper.idleMainLooper();
    }

    <T extends Activity> T open(String entry, Class<T> type) throws Exception {
        // For tests that do not need the lifecycle controller.
        return start(entry, type).get();
    }

    /** Opens the tool from the Cloned apps tab: the clone's popup entry. */
    <T extends Activity> org.robolectric.android.controller.ActivityController<T> start(String entry, Class<T> type) throws Exception {
        main.showClonedAppsTab();
        ClonedAppsMasterFragment fragment = main.getClonedAppsTab().master;
        fragment.updateData();
        await(() -> fragment.mAdapter.getCount() > 0);
        // The last list row is used; its menu button opens the sheet that click then searches by
        // label.
        fragment.mAdapter.getView(fragment.mAdapter.getCount() - 1, null, fragment.getListView()).findViewById(R.id.menu_button).performClick();
        ShadowLooper.idleMainLooper();
        click(sheet(), entry);
        // The popup only records a started intent under Robolectric, so the tool is built from it
        // here, returning the controller so tests can cycle the lifecycle.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void clickPreference(ListView list, int position) {
        // A freshly inflated row is passed to performItemClick; positions include group header
        // rows, so in the editor position 2 is the first value.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void preferencesEditorListsEditsAddsDeletesAndRelaunches() throws Exception {
        // The clone's default preferences file is written straight into the runtime's shared-prefs
        // dir with one string, int and boolean entry.
        File prefs = new File(CloneRuntime.get(context, clone).getSharedPrefsDir(), clone + "_preferences.xml");
        FileUtils.writeStringToFile(prefs, "<map><string name=\"user\">ann</string><int name=\"count\" value=\"3\"/>"
                + "<boolean name=\"Dark\" value=\"false\"/></map>", "UTF-8");
        // A second file gives the chooser another name, shown without its .xml extension.
        FileUtils.writeStringToFile(new File(prefs.getParentFile(), "other.xml"), "<map/>", "UTF-8");
        PreferencesEditorActivity editor = open("Preferences editor", PreferencesEditorActivity.class);
        PreferenceGroup values = (PreferenceGroup) editor.getPreferenceScreen().getPreference(1);
        await(() -> values.getPreferenceCount() == 3);
        assertEquals("Default preferences", editor.getPreferenceScreen().getPreference(0).getSummary().toString());
        assertEquals("other", editor.mDisplayNames.get(1));
        Preference count = values.getPreference(0);
        // Entries are sorted by name ignoring case (count, Dark, user, where a case-sensitive sort
        // would put Dark first); each summary is the stored value.
        assertEquals("count|3|Dark|false|user|ann", count.getTitle() + "|" + count.getSummary() + "|" + values.getPreference(1).getTitle()
                + "|" + values.getPreference(1).getSummary() + "|" + values.getPreference(2).getTitle() + "|" + values.getPreference(2).getSummary());
        // Position 2 is count, after the file entry and the group header; without the licence the
        // tap only shows the pro-users toast.
        clickPreference(editor.getListView(), 2);
        assertEquals(context.getString(R.string.available_to_pro_users), ShadowToast.getTextOfLatestToast());

        Licensing.setPurchasedForTesting(PreferencesEditorFeature.class, true);
        // With the licence bought, a fresh editor is opened and its entries awaited again.
        editor = open("Preferences editor", PreferencesEditorActivity.class);
        PreferenceGroup values2 = (PreferenceGroup) editor.getPreferenceScreen().getPreference(1);
        await(() -> values2.getPreferenceCount() == 3);
        clickPreference(editor.getListView(), 2);
        // The dialog checks the input as it is typed: "x" is not an Integer, so OK stays disabled.
        assertFalse("OK is off for an invalid Integer", type("x").isEnabled());
        ok("42");
        PreferencesEditorActivity e = editor;
        // The first row's summary changes once the write completes.
        await(() -> "42".equals(((PreferenceGroup) e.getPreferenceScreen().getPreference(1)).getPreference(0).getSummary()));
        // Row 4 is user; its image button opens a popup whose first item removes the entry,
        // leaving two.
        View userRow = editor.getListView().getAdapter().getView(4, null, editor.getListView());
        userRow.findViewById(com.google.android.material.R.id.image).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        await(() -> ((PreferenceGroup) e.getPreferenceScreen().getPreference(1)).getPreferenceCount() == 2);
        // Adding asks for a key and then a value in two dialogs, bringing the count back to three.
        shadowOf(editor).clickMenuItem(R.id.action_add);
        ok("fresh");
        ok("new value");
        await(() -> ((PreferenceGroup) e.getPreferenceScreen().getPreference(1)).getPreferenceCount() == 3);
        // The XML on disk must hold the new int, the added string and no user key, so edits are
        // written through to the file.
        String xml = FileUtils.readFileToString(prefs, "UTF-8");
        assertTrue(xml, xml.contains("<int name=\"count\" value=\"42\"") && xml.contains("<string name=\"fresh\">new value</string>")
                && !xml.contains("\"user\""));

        // The runtime from before the action is kept to show the action replaces it.
        CloneRuntime running = CloneRuntime.get(context, clone);
        // This menu action relaunches the clone: its Main activity is started and a new
        // CloneRuntime instance results.
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(clone + ".Main", launch.getComponent().getClassName());
        assertNotSame(running, CloneRuntime.get(context, clone));
    }

    @Test
    public void hostsBlockerChangesOneHostAndSaysWhenBlockingIsOff() throws Exception {
        // Two hosts are recorded, one with mixed case, which must be stored as given.
        CloneRuntime.get(context, clone).onHostContacted("ads.example.com");
        CloneRuntime.get(context, clone).onHostContacted("Api.example.com");
        ManageBlockedHostsActivity hosts = open("Hosts blocker", ManageBlockedHostsActivity.class);
        PreferenceGroup list = (PreferenceGroup) hosts.getPreferenceScreen().getPreference(0);
        await(() -> list.getPreferenceCount() == 2);
        // ads.example.com comes first and, with no rule yet, reads Ignored.
        assertEquals("ads.example.com", list.getPreference(0).getTitle());
        assertEquals("Ignored", list.getPreference(0).getSummary());
        // Position 1 is ads.example.com after the group header; choice 1 in the list dialog stores
        // FALSE for it, which the list then shows as Blocked.
        clickPreference(hosts.getListView(), 1);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        Map<String, Boolean> stored = CloneRuntime.get(context, clone).getHosts();
        assertEquals(Boolean.FALSE, stored.get("ads.example.com"));
        // The untouched host keeps its key mapped to null.
        assertTrue(stored.containsKey("Api.example.com") && stored.get("Api.example.com") == null);
        PreferenceGroup list2 = (PreferenceGroup) hosts.getPreferenceScreen().getPreference(0);
        await(() -> list2.getPreferenceCount() == 2 && "Blocked".equals(list2.getPreference(0).getSummary()));

        // Opened directly for the plain package, which was not cloned with the blocker on, the
        // tool shows a dialog naming the disabled feature, and confirming it finishes the
        // activity.
        Intent intent = new Intent(context, ManageBlockedHostsActivity.class).putExtra("package_name", "org.example.plain");
        ManageBlockedHostsActivity off = Robolectric.buildActivity(ManageBlockedHostsActivity.class, intent).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null && find(sheet(), context.getString(R.string.x_disabled_toast, context.getString(R.string.block_web_page))) != null);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(off.isFinishing());
    }

    @Test
    public void fileAccessMonitorListsEntriesAsTheyCome() throws Exception {
        // One access is recorded before the tool opens, so it is listed from the start.
        CloneRuntime.get(context, clone).onFileAccess("read", "/data/a.xml");
        var shown = start("File-access monitor", FileAccessMonitorActivity.class);
        FileAccessMonitorActivity monitor = shown.get();
        await(() -> monitor.adapter.getItemCount() == 1);
        // Cycling through stop and restart checks that later accesses still reach the open tool.
        shown.pause().stop().restart().start().resume();
        CloneRuntime.get(context, clone).onFileAccess("write", "/data/b.xml");
        await(() -> monitor.adapter.getItemCount() == 2);
        // The newest entry is first, and each line ends with the operation and path.
        assertTrue(monitor.filteredEntries.get(0).endsWith("write /data/b.xml"));
        // The include filter narrows the list at once, with no wait, to the a.xml entry.
        monitor.includeFilter.setText("a.xml");
        assertEquals(1, monitor.adapter.getItemCount());

        // The plain package gets a dialog instead, and confirming it finishes the activity.
        Intent intent = new Intent(context, FileAccessMonitorActivity.class).putExtra("package_name", "org.example.plain");
        FileAccessMonitorActivity off = Robolectric.buildActivity(FileAccessMonitorActivity.class, intent).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.button1) != null);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(off.isFinishing());
    }

    @Test
    public void layoutInspectorShowsTheTreeAndActsOnViews() throws Exception {
        // A small tree attached to the clone's runtime window: text and checkbox now, the button
        // added while the tool is stopped.
        LinearLayout root = new LinearLayout(context);
        TextView text = new TextView(context);
        text.setText("Hi");
        CheckBox box = new CheckBox(context);
        Button button = new Button(context);
        AtomicInteger taps = new AtomicInteger();
        button.setOnClickListener(v -> taps.incrementAndGet());
        root.addView(text);
        root.addView(box);
        CloneRuntime.get(context, clone).attachWindow(root);
        Licensing.setPurchasedForTesting(PremiumFeature.class, true);
        var shown = start("Layout inspector", LayoutInspectorActivity.class);
        LayoutInspectorActivity inspector = shown.get();
        // One root node with two children once the tree loads.
        await(() -> inspector.treeAdapter != null && inspector.nodes.size() == 1);
        assertEquals(2, inspector.nodes.get(0).children.size());
        shown.pause().stop();
        // Added while the activity is stopped; resuming reloads the tree, now with three children.
        root.addView(button);
        shown.restart().start().resume();
        await(() -> inspector.nodes.size() == 1 && inspector.nodes.get(0).children.size() == 3);
        List<TreeNode> children = inspector.nodes.get(0).children;
        LayoutInspectorActivity.ViewNode textNode = (LayoutInspectorActivity.ViewNode) children.get(0).content;
        LayoutInspectorActivity.ViewNode boxNode = (LayoutInspectorActivity.ViewNode) children.get(1).content;
        LayoutInspectorActivity.ViewNode buttonNode = (LayoutInspectorActivity.ViewNode) children.get(2).content;
        assertEquals("Hi", textNode.text);

        // Each action changes the real view: new text, checked box, one tap, disabled button.
        act(inspector, textNode, "Change text");
        ok("Hello");
        assertEquals("Hello", text.getText().toString());
        act(inspector, boxNode, "Check");
        assertTrue(box.isChecked());
        act(inspector, buttonNode, "Tap");
        assertEquals(1, taps.get());
        act(inspector, buttonNode, "Disable");
        assertFalse(button.isEnabled());
        // Hide is refused with the premium-feature toast until PremiumFeature2 is also bought.
        act(inspector, buttonNode, "Hide");
        assertEquals(context.getString(R.string.premium_feature), ShadowToast.getTextOfLatestToast());
        Licensing.setPurchasedForTesting(PremiumFeature2.class, true);
        act(inspector, buttonNode, "Hide");
        assertNotEquals(View.VISIBLE, button.getVisibility());
        // Highlight reports success by toast rather than by a view property the test can read.
        act(inspector, buttonNode, "Highlight");
        assertEquals(context.getString(R.string.success), ShadowToast.getTextOfLatestToast());

        // a package without the tools service loads no tree, and the menu still works
        Intent intent = new Intent(context, LayoutInspectorActivity.class).putExtra("package_name", "org.example.none");
        LayoutInspectorActivity empty = Robolectric.buildActivity(LayoutInspectorActivity.class, intent).setup().get();
        // clickMenuItem returns true for both expand and collapse even though no tree adapter was
        // ever built.
        assertTrue(shadowOf(empty).clickMenuItem(R.id.expand_all) && shadowOf(empty).clickMenuItem(R.id.collapse_all));
        assertNull(empty.treeAdapter);
    }

    /** Opens a view's action menu and taps an entry; the stand-in acts on the main thread, so the looper is kept idling. */
    static void act(LayoutInspectorActivity inspector, LayoutInspectorActivity.ViewNode node, String entry) throws Exception {
        // showNodeMenu is called directly with the tree's RecyclerView instead of through a row
        // tap, and the sheet it shows is then searched for the entry.
        LayoutInspectorActivity.showNodeMenu(inspector, inspector.getRecyclerView(), node);
        ShadowLooper.idleMainLooper();
        click(sheet(), entry);
    }
}
