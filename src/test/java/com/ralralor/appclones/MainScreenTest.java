/*
 * Robolectric tests of MainActivity's main screen: tab titles and the folder toggle that adds a
 * tab, drawer navigation, the first-start purchase notice and what's-new text, the update banner,
 * back-to-exit, the master password lock, and opening an app's clone settings. Several helpers
 * collect the visible texts of a view tree or find a shown TextView by exact text. waitFor
 * repeatedly idles the main looper until asynchronously loaded content appears. Static state
 * shared across tests is reset before and after each test: the installed apps, the purchase-notice
 * flag, the premium licence and Config.CURRENT.
 */
package com.ralralor.appclones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.ralralor.appclones.activity.MainActivity;
import com.ralralor.appclones.activity.MasterPasswordActivity;
import com.ralralor.appclones.activity.SettingsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.shared.core.billing.Licensing;
import app.shared.core.billing.products.PremiumFeature;

/** Issue 4: the main screen, its drawer and tabs, the first-start notices, the lock and the clone-settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestCase {

    /**
     * Running both before and after each test keeps static state from leaking between tests;
     * purchaseNoticeShown starts as true, so the notice dialog appears only in tests that clear
     * it.
     */
    @Before
    @After
    public void setUp() {
        Start.installApp("org.example.notes", "Notes", "2.1");
        Start.installApp("org.example.chat", "Chat", "1.4");
        MainActivity.purchaseNoticeShown = true;
        Licensing.setPurchasedForTesting(PremiumFeature.class, false);
        Config.CURRENT = new Config();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart (about ten seconds), idling the main looper between
        // checks; a final idle and assertion make a timeout fail the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    static void collect(View view, List<String> texts) {
        // An invisible view hides its whole subtree, so texts inside hidden tabs or panes are
        // never collected; empty texts are skipped as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    static List<String> screen(MainActivity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /**
     * start() returns only once the asynchronously loaded app list shows the Notes row.
     */
    static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> screen(activity).contains("Notes"));
        return activity;
    }

    static TextView findText(View view, String text) {
        // Needs an exact text match and isShown, meaning the view and all its ancestors are
        // visible.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<String> tabTitles(MainActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        return titles;
    }

    @Test
    public void mainScreenShowsTabsAndInstalledApps() throws Exception {
        MainActivity activity = start();
        assertEquals(List.of("APPS", "CLONED APPS", "CLONED APKS", "MY"), tabTitles(activity));
        assertEquals("App Clones", activity.getSupportActionBar().getTitle().toString());
        assertTrue(screen(activity).containsAll(List.of("Chat", "Notes")));
        NavigationView nav = activity.findViewById(R.id.navigation_view);
        assertFalse(nav.getMenu().findItem(R.id.original_apks).isVisible());

        // The folder button adds an ORIGINAL APKS tab at index 1 and shows the matching drawer
        // item; a second click removes both again.
        activity.findViewById(R.id.folder_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("APPS", "ORIGINAL APKS", "CLONED APPS", "CLONED APKS", "MY"), tabTitles(activity));
        assertTrue(nav.getMenu().findItem(R.id.original_apks).isVisible());
        activity.findViewById(R.id.folder_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, tabTitles(activity).size());
        assertFalse(nav.getMenu().findItem(R.id.original_apks).isVisible());
    }

    @Test
    public void drawerItemsSwitchTabsAndOpenScreens() throws Exception {
        MainActivity activity = start();
        NavigationView nav = activity.findViewById(R.id.navigation_view);
        ViewPager pager = activity.findViewById(R.id.container);
        // Empties the queue of activities started during startup, so each later
        // getNextStartedActivity returns the one opened by the drawer.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        // Drawer items map to pager pages: cloned APKs goes to index 2 and My goes to index 3 in
        // the four-tab layout.
        nav.getMenu().performIdentifierAction(R.id.cloned_apks, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        nav.getMenu().performIdentifierAction(R.id.my, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(3, pager.getCurrentItem());

        nav.getMenu().performIdentifierAction(R.id.settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Feedback opens an email composer through a SENDTO intent with a mailto address.
        nav.getMenu().performIdentifierAction(R.id.send_feedback, 0);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support@app.example", email.getDataString());

        nav.getMenu().performIdentifierAction(R.id.whats_new, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("What's new in 1.0"));
    }

    /**
     * Clicks the visible "Show changes" text and expects the what's-new dialog to open.
     */
    private static void showChanges(MainActivity activity) {
        findText(activity.getWindow().getDecorView(), "Show changes").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("What's new in 1.0"));
    }

    @Test
    public void firstStartShowsPurchaseNoticeThenWhatsNew() throws Exception {
        MainActivity.purchaseNoticeShown = false;
        MainActivity activity = start();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(notice.getWindow().getDecorView()).containsAll(List.of("Premium", "Later", "Purchase")));
        // While the purchase notice is open, the Show changes entry is not yet shown.
        assertNull(findText(activity.getWindow().getDecorView(), "Show changes"));
        // Choosing Later (the negative button) dismisses the notice, and the what's-new text then
        // appears on the main screen.
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen(activity).contains("What's new in Example App 1.0"));
        showChanges(activity);
    }

    @Test
    public void paidStartSkipsTheNoticeAndWhatsNewComesOncePerVersion() throws Exception {
        MainActivity.purchaseNoticeShown = false;
        // With premium purchased, no notice dialog is shown at all.
        Licensing.setPurchasedForTesting(PremiumFeature.class, true);
        MainActivity activity = start();
        assertNull(ShadowDialog.getLatestDialog());
        showChanges(activity);
        // After the changes are shown, the version code is stored under last_version_code, so a
        // second start no longer offers Show changes.
        assertEquals(26080100, PreferenceManager.getDefaultSharedPreferences(activity).getInt("last_version_code", 0));
        assertNull(findText(start().getWindow().getDecorView(), "Show changes"));
    }

    /**
     * Sets an advertised production version and a download URL in the current config, then starts
     * a fresh activity and returns its version banner.
     */
    private static TextView banner(int versionCode) throws Exception {
        Config.CURRENT.availableProductionVersion = new Config.Version();
        Config.CURRENT.availableProductionVersion.versionName = "9.9";
        Config.CURRENT.availableProductionVersion.versionCode = versionCode;
        Config.CURRENT.directDownloadUrl = "https://dl.example/app.apk";
        return start().findViewById(R.id.version_text_view);
    }

    @Test
    public void newerVersionShowsTheBanner() throws Exception {
        // An advertised version code equal to the one the test treats as current keeps the banner
        // hidden; a higher code shows it.
        assertEquals(View.GONE, banner(26080100).getVisibility());
        TextView banner = banner(26090100);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Version 9.9 is available. Tap to install the new version.", banner.getText().toString());
        banner.performClick();
        // Tapping the banner opens the configured download URL.
        Intent download = shadowOf(MainActivity.getInstance()).getNextStartedActivity();
        assertEquals("https://dl.example/app.apk", download.getDataString());
        // later config updates keep the one pulse loop
        MainActivity activity = MainActivity.getInstance();
        // The same number of queued handler messages before and after two config updates shows
        // that updates do not start additional repeating pulse loops.
        int waiting = pending(activity.handler);
        Config.sendActionConfigUpdated(activity);
        Config.sendActionConfigUpdated(activity);
        ShadowLooper.idleMainLooper();
        assertEquals(waiting, pending(activity.handler));
    }

    /** The messages and callbacks that wait in the main queue for this handler. */
    static int pending(android.os.Handler handler) throws Exception {
        // Walks the main queue's private linked list through the mMessages head and each Message's
        // next field, counting entries whose target is this handler.
        java.lang.reflect.Field head = android.os.MessageQueue.class.getDeclaredField("mMessages");
        java.lang.reflect.Field next = android.os.Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int count = 0;
        for (Object m = head.get(android.os.Looper.getMainLooper().getQueue()); m != null; m = next.get(m)) {
            count += ((android.os.Message) m).getTarget() == handler ? 1 : 0;
        }
        return count;
    }

    @Test
    public void backPressedTwiceExits() throws Exception {
        MainActivity activity = start();
        // The first back press only shows a toast; a second press finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void masterPasswordOpensTheLockFirst() throws Exception {
        MainActivity activity = start();
        // Without a master password, no started activity may be the lock screen.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent().getClassName().equals(MasterPasswordActivity.class.getName()));
        }
        // commit() writes synchronously, so the newly built activity reads the password and opens
        // the lock first.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("master_password", "secret").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MasterPasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingAnAppOpensItsCloneSettings() throws Exception {
        MainActivity activity = start();
        View item = findText(activity.getWindow().getDecorView(), "Notes");
        // Climbs from the text to the row that is a direct child of the ListView, since
        // performItemClick needs that row and its list position.
        while (!(item.getParent() instanceof ListView)) {
            item = (View) item.getParent();
        }
        ListView list = (ListView) item.getParent();
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        // The detail fragment and its view are created asynchronously after the click, so the test
        // waits for both.
        waitFor(() -> activity.originalAppsTab.detail != null && activity.originalAppsTab.detail.getView() != null);
        View detail = activity.originalAppsTab.detail.getView();
        assertEquals("Notes", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals("2.1", ((TextView) detail.findViewById(R.id.version_name)).getText().toString());
        assertNotNull(((ImageView) detail.findViewById(R.id.icon)).getDrawable());
        ListView options = detail.findViewById(android.R.id.list);
        // The clone-settings list must hold more than 20 options, and the action bar title
        // switches to the app's name.
        assertTrue(options.getAdapter().getCount() > 20);
        assertEquals("Notes", activity.getSupportActionBar().getTitle().toString());
    }
}
