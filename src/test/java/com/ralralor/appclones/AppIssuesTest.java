/*
 * Tests issue loading against a local IssuesServer whose URL is handed to the app through the
 * appclones.server system property. Some tests build MainActivity and wait for the banner, dialogs
 * or toasts that loading produces, while others call AppIssues directly and check its answers per
 * package and version code. setUp and tearDown bracket every test: one clears the static
 * singletons and config, the other stops the stub and restores the property. waitFor alternates
 * main-looper idling with real sleeps until a condition holds, letting both posted messages and
 * other threads progress.
 */
package com.ralralor.appclones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.shared.core.install.UpdateChecker;
import app.shared.core.server.IssuesServer;
import helpers.PackageUtils;
import com.ralralor.appclones.activity.MainActivity;
import com.ralralor.appclones.fragment.ClonedAppsMasterFragment;
import com.ralralor.appclones.fragment.OriginalAppsMasterFragment;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 13: issues.json, known problems, issue reports and the config update, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AppIssuesTest extends AppTestCase {
    /**
     * The Application of the current test, used for AppIssues, the package manager, assets and
     * files.
     */
    Context context = RuntimeEnvironment.getApplication();
    IssuesServer server;
    /**
     * A new instance is made for each test, so this holds the property's value from before the
     * test; tearDown puts it back, or clears the property when it was null, so no later test keeps
     * the URL of a stopped stub.
     */
    String deadServer = System.getProperty("appclones.server");

    /**
     * Must be called before building the activity or loading, so that the load sees the new URL.
     */
    void serve(String json) throws Exception {
        server = new IssuesServer(json).start();
        System.setProperty("appclones.server", server.getUrl());
    }

    @Before
    public void setUp() {
        // JUnit runs the base class's @Before first; clearing these again here means no loaded
        // issues list, update check, server config or purchase-notice flag carries into this test.
        AppIssues.sInstance = null;
        UpdateChecker.instance = null;
        Config.CURRENT = new Config();
        MainActivity.purchaseNoticeShown = false;
    }

    @After
    public void tearDown() {
        // server stays null in tests that never call serve.
        if (server != null) server.stop();
        if (deadServer != null) System.setProperty("appclones.server", deadServer); else System.clearProperty("appclones.server");
    }

    /**
     * Polls at most 200 times; each round advances the main looper's clock by 50 ms and sleeps 20
     * ms, giving a condition about 4 s of real time and 10 s of looper time. The final idle runs
     * whatever the last round posted, and the assert fails the test if the condition is still
     * false.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Depth-first, pre-order search: returns the first TextView, the root included, whose text
     * contains the given part, or null.
     */
    static View findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Looks only at the most recent dialog; false when there is none or it is no longer showing.
     */
    static boolean dialogShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && findText(d.getWindow().getDecorView(), text) != null;
    }

    @Test
    public void resumeLoadsConfigShowingVersionBannerAndWelcomeOnce() throws Exception {
        // The served config carries a production version and welcome texts in two languages; the
        // test expects the banner to show the version name and Config.CURRENT to take its code.
        serve("{\"packageNames\": {}, \"config\": {\"availableProductionVersion\": {\"versionName\": \"9.9\", \"versionCode\": 99999999},"
                + " \"welcomeMessages\": {\"de\": \"Hallo\", \"en\": \"Welcome from the server\"}}}");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView banner = a.findViewById(R.id.version_text_view);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertTrue(banner.getText().toString().contains("9.9"));
        assertEquals(99999999, Config.CURRENT.availableProductionVersion.versionCode);
        // the purchase notice's Later button goes on to the welcome message
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> dialogShows("Welcome from the server"));
        ShadowDialog.getLatestDialog().dismiss();
        // Forgetting earlier dialogs means dialogShows can only match one the second activity
        // opens, so the final assertFalse shows the welcome is not repeated.
        ShadowDialog.reset();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the banner gives the second activity time to finish its own load before the
        // welcome is checked.
        waitFor(() -> again.findViewById(R.id.version_text_view).getVisibility() == View.VISIBLE);
        assertFalse(dialogShows("Welcome from the server"));
    }

    @Test
    public void knownProblemsRefuseCloningInTheCloningCheck() throws Exception {
        // The app is installed before the stub answers with allowCloning false and a known problem
        // for it.
        Start.installApp("org.example.notes", "Notes", "2.1");
        serve("{\"packageNames\": {\"org.example.notes\": {\"allowCloning\": false, \"knownProblems\": {\"en\": [\"Sync breaks in clones.\"]}}}}");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the shared AppIssues instance to exist and to refuse cloning at version code 1
        // before the list is touched.
        waitFor(() -> AppIssues.sInstance != null && AppIssues.sInstance.disallowCloning("org.example.notes", 1));
        OriginalAppsMasterFragment m = a.getOriginalAppsTab().master;
        // The scan that follows walks rows until the package matches, so it relies on the package
        // being listed once loading is done.
        waitFor(() -> m.mAdapter != null && !m.isUpdating() && m.mAdapter.getCount() > 1);
        int position = 0;
        while (!"org.example.notes".equals(m.mAdapter.getItem(position).packageName)) position++;
        // Opening the row creates the detail pane; its floating button starts cloning, which must
        // show the known-problem text in a dialog.
        m.onListItemClick(m.getListView(), m.mAdapter.getView(position, null, m.getListView()), position, position);
        waitFor(() -> a.getOriginalAppsTab().detail != null && a.getOriginalAppsTab().detail.getView() != null);
        a.getOriginalAppsTab().detail.getView().findViewById(R.id.fab).performClick();
        waitFor(() -> dialogShows("Sync breaks in clones."));
    }

    @Test
    public void reportFromACloneIsPostedAndItsAnswerShown() throws Exception {
        // An empty packageNames map: reporting needs a running server but no issue entries.
        serve("{\"packageNames\": {}}");
        PackageInfo clone = new PackageInfo();
        clone.packageName = "org.example.notes.clone";
        clone.applicationInfo = new ApplicationInfo();
        clone.applicationInfo.packageName = clone.packageName;
        clone.applicationInfo.nonLocalizedLabel = "Notes clone";
        // Points the clone's APK paths at the build's resource archive, so the installed entry
        // refers to an existing file.
        clone.applicationInfo.publicSourceDir = clone.applicationInfo.sourceDir = new File("target/resources.ap_").getAbsolutePath();
        clone.applicationInfo.metaData = new Bundle();
        // This meta-data key names the original package, which marks the package as a clone of
        // Notes.
        clone.applicationInfo.metaData.putString("com.ralralor.appclones.originalPackageName", "org.example.notes");
        shadowOf(context.getPackageManager()).installPackage(clone);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClonedAppsMasterFragment m = a.getClonedAppsTab().master;
        waitFor(() -> m.mAdapter != null && !m.isUpdating() && m.mAdapter.getCount() > 0);
        // The clone is taken as the last row of the Clones list.
        int position = m.mAdapter.getCount() - 1;
        // Two rounds on the same clone: first the stub accepts the post with 200, then rejects it
        // with 500.
        for (int status : new int[] {200, 500}) {
            server.setPostStatus(status);
            m.mAdapter.getView(position, null, m.getListView()).findViewById(R.id.menu_button).performClick();
            // Finds the menu's report-issue text; the loop below then climbs to the first ancestor
            // that has a click listener, because the text view itself may not handle the click.
            View item = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.report_issue));
            while (!item.hasOnClickListeners()) item = (View) item.getParent();
            item.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
            // The send button stays disabled until an issue type is chosen.
            assertFalse(report.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
            ((RadioButton) findText(report.getWindow().getDecorView(), a.getString(R.string.issue_crash_start))).setChecked(true);
            findEdit(report.getWindow().getDecorView()).setText("Crashes at once");
            report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Counts are cumulative over the stub's life: 1 after the accepted round and 2 after
            // the rejected one, since the rejected post is still recorded.
            int posts = status == 200 ? 1 : 2;
            waitFor(() -> server.getPostedForms().size() == posts && ShadowToast.getLatestToast() != null
                    && ShadowToast.getTextOfLatestToast().startsWith(a.getString(status == 200
                    ? R.string.issue_report_sent_successfully : R.string.toast_report_app_issue_failed)));
            // Clearing toasts lets the next round wait for its own toast rather than match this
            // one.
            ShadowToast.reset();
        }
        // The first, accepted form must carry the chosen issue name, the typed comment, and this
        // app's version code as text.
        Map<String, String> form = server.getPostedForms().get(0);
        assertEquals("CRASH_START", form.get("issue"));
        assertEquals("Crashes at once", form.get("comment"));
        assertEquals(String.valueOf(PackageUtils.getVersionCode(context)), form.get("versionCode"));
    }

    /**
     * Same depth-first walk as findText, returning the first EditText or null.
     */
    static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = findEdit(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void parsingFollowsVersionsRangesLimitsNullsLanguagesAndFlags() throws Exception {
        // Keys carry suffixes after '#' and '@' that the assertions below tie to version codes;
        // the JSON also holds an unknown issue name, per-language problem lists, allowCloning as a
        // string, a fractional maxMyVersionCode, a null issues list and a patches block.
        serve("{\"packageNames\": {"
                + "\"a.pkg\": {\"issues\": [\"CRASH_START\", \"NO_SUCH\"], \"knownProblems\": {\"en\": [\"Old\"]}},"
                + "\"a.pkg#50\": {\"issues\": [\"ERROR_USE\"], \"knownProblems\": {\"fr\": [\"Vieux\"], \"en\": [\"New\"]}, \"allowCloning\": \"false\"},"
                + "\"b.pkg@2,9\": {\"issues\": [\"ERROR_START\"]},"
                + "\"c.pkg@,99999999x#3x\": {\"issues\": [\"CRASH_USE\"]},"
                + "\"d.pkg\": {\"maxMyVersionCode\": \"0.5\", \"issues\": [\"ERROR_INSTALL\"]},"
                + "\"e.pkg\": {\"issues\": [\"CRASH_USE\"]}, \"e.pkg#10\": {\"issues\": null}},"
                + "\"patches\": {\"p\": 1}}");
        // French is chosen so language choice can be checked: where an entry has no fr list, the
        // English one is expected.
        RuntimeEnvironment.setQualifiers("fr");
        AppIssues issues = new AppIssues(context);
        issues.loadIssues();
        // At 49 the plain a.pkg entry applies and the unknown NO_SUCH comes back as
        // OTHER_PROBLEMS; from 50 the '#50' entry applies instead.
        assertEquals("[CRASH_START, OTHER_PROBLEMS]", issues.getIssues("a.pkg", 49).toString());
        assertEquals("[ERROR_USE]", issues.getIssues("a.pkg", 50).toString());
        assertEquals("[Old]", issues.getKnownProblems("a.pkg", 49).toString());
        assertEquals("[Vieux]", issues.getKnownProblems("a.pkg", 50).toString());
        // The string "false" in the '#50' entry refuses cloning at 99, but not at 49, where the
        // plain entry applies.
        assertFalse(issues.disallowCloning("a.pkg", 49));
        assertTrue(issues.disallowCloning("a.pkg", 99));
        // The expected answers: nothing for b.pkg at 1 or for c.pkg at 2, while c.pkg at 3 gets
        // its list.
        assertNull(issues.getIssues("b.pkg", 1));
        assertNull(issues.getIssues("c.pkg", 2));
        assertEquals("[CRASH_USE]", issues.getIssues("c.pkg", 3).toString());
        assertNull(issues.getIssues("d.pkg", 1));
        assertNull(issues.getIssues("e.pkg", 1));
        // The patches block in the same file must end up in PatchStore.
        assertNotNull(app.core.common.PatchStore.patches);
    }

    @Test
    public void downloadFallsBackToTheLastCopyThenTheBundledFile() throws Exception {
        // The copy the loader keeps in app storage.
        File file = new File(context.getFilesDir(), "issues.json");
        Config.CURRENT.discountPayPal = 7;
        // No stub has been started yet: the copy written to app storage must equal the bundled
        // asset, and the discount set just above must stay 7.
        new AppIssues(context).loadIssues();
        assertEquals(FileUtils.readFileToString(file, "UTF-8"), new String(org.apache.commons.io.IOUtils.toByteArray(context.getAssets().open("issues.json")), "UTF-8"));
        assertEquals(7, Config.CURRENT.discountPayPal);
        // Once a stub answers, its config replaces the value, so 7 becomes 20.
        serve("{\"packageNames\": {\"x.pkg\": {\"issues\": [\"ERROR_USE\"]}}, \"config\": {\"discountPayPal\": 20}}");
        new AppIssues(context).loadIssues();
        assertEquals(20, Config.CURRENT.discountPayPal);
        // With the stub stopped, a new instance must fall back to the copy saved by the previous
        // load rather than the bundled file.
        server.stop();
        AppIssues kept = new AppIssues(context);
        kept.loadIssues();
        assertEquals("[ERROR_USE]", kept.getIssues("x.pkg", 1).toString());
        // Started directly instead of through serve; tearDown still stops it through the same
        // field.
        server = new IssuesServer("{\"packageNames\": {\"x.pkg\": {\"maxMyVersionCode\": \"soon\"}}}").start();
        System.setProperty("appclones.server", server.getUrl());
        try {
            new AppIssues(context).loadIssues();
            fail("an unreadable maxMyVersionCode aborts the load");
        } catch (IllegalArgumentException expected) {
        }
    }
}
