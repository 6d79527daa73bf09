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
public class MainScreenTest {

    @Before
    public void setUp() {
        Start.installApp("org.example.notes", "Notes", "2.1");
        Start.installApp("org.example.chat", "Chat", "1.4");
        MainActivity.purchaseNoticeShown = true;
        Licensing.setPurchasedForTesting(PremiumFeature.class, false);
        Config.CURRENT = new Config();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    static void collect(View view, List<String> texts) {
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

    static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> screen(activity).contains("Notes"));
        return activity;
    }

    static TextView findText(View view, String text) {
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
        System.out.println(screen(activity));
        assertEquals(List.of("APPS", "CLONED APPS", "CLONED APKS", "MY"), tabTitles(activity));
        assertNotNull(activity.getSupportActionBar());
        assertTrue(screen(activity).contains("Chat"));
        NavigationView nav = activity.findViewById(R.id.navigation_view);
        assertFalse(nav.getMenu().findItem(R.id.original_apks).isVisible());

        activity.findViewById(R.id.folder_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("APPS", "ORIGINAL APKS", "CLONED APPS", "CLONED APKS", "MY"), tabTitles(activity));
        assertTrue(nav.getMenu().findItem(R.id.original_apks).isVisible());

        activity.findViewById(R.id.folder_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, tabTitles(activity).size());
    }

    @Test
    public void drawerItemsSwitchTabsAndOpenScreens() throws Exception {
        MainActivity activity = start();
        NavigationView nav = activity.findViewById(R.id.navigation_view);
        ViewPager pager = activity.findViewById(R.id.container);
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }

        nav.getMenu().performIdentifierAction(R.id.cloned_apks, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        nav.getMenu().performIdentifierAction(R.id.my, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(3, pager.getCurrentItem());

        nav.getMenu().performIdentifierAction(R.id.settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        nav.getMenu().performIdentifierAction(R.id.send_feedback, 0);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support@app.example", email.getDataString());

        nav.getMenu().performIdentifierAction(R.id.whats_new, 0);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        System.out.println(texts(dialog.getWindow().getDecorView()));
    }

    @Test
    public void firstStartShowsPurchaseNoticeThenWhatsNew() throws Exception {
        MainActivity.purchaseNoticeShown = false;
        MainActivity activity = start();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println(texts(notice.getWindow().getDecorView()));
        assertTrue(notice.isShowing());
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println(screen(activity));
        assertEquals(26080100, PreferenceManager.getDefaultSharedPreferences(activity).getInt("last_version_code", 0));
    }

    @Test
    public void newerVersionShowsBanner() throws Exception {
        Config.CURRENT.availableProductionVersion = new Config.Version();
        Config.CURRENT.availableProductionVersion.versionName = "9.9";
        Config.CURRENT.availableProductionVersion.versionCode = 26090100;
        MainActivity activity = start();
        TextView banner = activity.findViewById(R.id.version_text_view);
        assertEquals(View.VISIBLE, banner.getVisibility());
        System.out.println(banner.getText());
    }

    @Test
    public void backTwiceExits() throws Exception {
        MainActivity activity = start();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        System.out.println(ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void masterPasswordOpensLockFirst() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("master_password", "secret").commit();
        MainActivity activity = start();
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            started.add(intent.getComponent() == null ? intent.toString() : intent.getComponent().getClassName());
        }
        System.out.println(started);
        assertTrue(started.contains(MasterPasswordActivity.class.getName()));
    }

    @Test
    public void tappingAnAppOpensItsCloneSettings() throws Exception {
        MainActivity activity = start();
        TextView row = findText(activity.getWindow().getDecorView(), "Notes");
        View item = row;
        while (!(item.getParent() instanceof ListView)) {
            item = (View) item.getParent();
        }
        ListView list = (ListView) item.getParent();
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        waitFor(() -> screen(activity).contains("2.1"));
        System.out.println(screen(activity));
    }
}
