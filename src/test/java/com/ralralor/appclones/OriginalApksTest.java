/*
 * Exercises the Original APKs tab of MainActivity under Robolectric, using tiny APKs built on the
 * fly by apk() (a zip holding only a binary manifest) and, for downloads, a loopback HTTP server
 * started by serve(). Each test starts the activity, then polls with waitFor(), which advances the
 * main looper and sleeps so background work can finish, before reading the master list through
 * rows() or the detail fragment. find, click and message walk the view tree to tap or read what
 * dialogs show. The static server field lives for one test and is stopped in tearDown, and setUp
 * sets MainActivity.purchaseNoticeShown before each test.
 */
package com.ralralor.appclones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import app.core.common.settings.AssetProvider;
import app.core.main.ApkPaths;
import com.ralralor.appclones.activity.ApkWebBrowserActivity;
import com.ralralor.appclones.activity.MainActivity;
import com.ralralor.appclones.fragment.OriginalApksDetailFragment;
import com.ralralor.appclones.fragment.OriginalApksMasterFragment;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import pxb.android.axml.AxmlWriter;
import pxb.android.axml.NodeVisitor;

/** Issue 7: the Original APKs tab, run from MainActivity on APK files made here. */
@RunWith(RobolectricTestRunner.class)
public class OriginalApksTest extends AppTestCase {
    /**
     * NS is the namespace the manifest attributes are written under; APK_TYPE is the MIME type
     * attached to the view intents built below.
     */
    static final String NS = "http://schemas.android.com/apk/res/android", APK_TYPE = "application/vnd.android.package-archive";
    Context context = RuntimeEnvironment.getApplication();

    /** A minimal APK: a zip holding a binary manifest with package, version and label. */
    static File apk(File file, String pkg, int code, String label) throws Exception {
        // The manifest tree is written in order: the namespace, then the manifest element with
        // package, versionCode and versionName, then application with its label. versionName is
        // code + ".0", so code 7 gives "7.0", which the first test checks. Each visitor is ended
        // before toByteArray is called.
        AxmlWriter w = new AxmlWriter();
        w.ns("android", NS, -1);
        NodeVisitor m = w.child(null, "manifest");
        m.attr(null, "package", -1, NodeVisitor.TYPE_STRING, pkg);
        // versionCode is written as an integer attribute, while versionName and label are strings.
        m.attr(NS, "versionCode", 0x0101021b, NodeVisitor.TYPE_FIRST_INT, code);
        m.attr(NS, "versionName", 0x0101021c, NodeVisitor.TYPE_STRING, code + ".0");
        NodeVisitor a = m.child(null, "application");
        a.attr(NS, "label", 0x01010001, NodeVisitor.TYPE_STRING, label);
        a.end();
        m.end();
        w.end();
        // The zip holds only AndroidManifest.xml, with no dex or resources; the tests rely on
        // package, version and label alone.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file))) {
            z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            z.write(w.toByteArray());
        }
        return file;
    }

    /**
     * Polls up to 200 rounds. Each round runs main-looper tasks due within 50 ms of simulated
     * time, then sleeps 20 ms of real time so background threads can post their results. The final
     * assert makes a timeout fail the test instead of returning quietly.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Runs whatever was posted after the last check, so the caller sees a settled UI.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    static OriginalApksMasterFragment master(MainActivity a) {
        return a.getOriginalApksTab().master;
    }

    /** The rows' texts as the list shows them. */
    static List<String> rows(MainActivity a) {
        // Each row is rendered through the adapter's getView with no recycled view, and the text
        // of R.id.text is read, so section headers such as "Recently added" appear as rows next to
        // app labels.
        OriginalApksMasterFragment m = master(a);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < m.mAdapter.getCount(); i++) {
            rows.add(((TextView) m.mAdapter.getView(i, null, m.getListView()).findViewById(R.id.text)).getText().toString());
        }
        return rows;
    }

    static HttpServer server;

    /** Serves the given APK at /tiny.apk on 127.0.0.1; any other path answers 404. */
    static String serve(File apk) throws Exception {
        // Port 0 lets the OS choose a free port, and the returned base URL uses the port that was
        // actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // The file is read again on each request, so the body is whatever the file holds at
            // request time.
            byte[] body = ex.getRequestURI().getPath().equals("/tiny.apk") ? Files.readAllBytes(apk.toPath()) : null;
            // A length of -1 tells the server there is no body, which is used for the 404.
            ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Before
    public void setUp() {
        MainActivity.purchaseNoticeShown = true;
    }

    @After
    public void tearDown() {
        // Tests that never call serve leave server null and skip the stop.
        if (server != null) server.stop(0);
        server = null;
    }

    MainActivity start(Intent intent) throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Waits until the master fragment exists, its adapter is set and no update is running, so
        // callers can read rows at once.
        waitFor(() -> master(a) != null && master(a).mAdapter != null && !master(a).isUpdating());
        return a;
    }

    /** The first view under v of the given type whose text (when it has one) is text. */
    static <T extends View> T find(View v, Class<T> type, String text) {
        // A null text matches any view of the type. A non-null text casts to TextView, so type
        // must then be a TextView subclass. The search is depth-first in tree order, and the first
        // match wins.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(Dialog dialog, String text) {
        // Finds the label by its text, then climbs parents until one has a click listener, because
        // the listener can sit on an ancestor rather than on the label itself.
        View v = find(dialog.getWindow().getDecorView(), TextView.class, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message() {
        // Returns "" when there is no dialog or no message view, so waitFor conditions using
        // startsWith keep polling instead of throwing.
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d != null ? d.findViewById(android.R.id.message) : null;
        return t != null ? t.getText().toString() : "";
    }

    static OriginalApksDetailFragment detail(MainActivity a) {
        return a.getOriginalApksTab().detail;
    }

    File cached(String name) {
        return new File(context.getCacheDir(), name);
    }

    File apkFile(String name) {
        return new File(ApkPaths.getApksDir(context), name);
    }

    @Test
    public void viewIntentEnablesTabAddsApkAndOpensItsSettings() throws Exception {
        // A view intent for an APK in the cache should turn the tab on, copy the APK into the APK
        // directory as package-versionCode.apk, and open its detail. The same APK is listed under
        // both "Recently added" and "All", so index 3 is its All row.
        File file = apk(cached("in.apk"), "org.example.tiny", 7, "Tiny");
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), APK_TYPE);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(a.isOriginalApksTabEnabled());
        waitFor(() -> apkFile("org.example.tiny-7.apk").isFile() && detail(a) != null);
        assertEquals(Arrays.asList("Recently added", "Tiny", "All", "Tiny"), rows(a));
        assertEquals("7.0", master(a).mAdapter.getItem(3).versionName);
        assertEquals("org.example.tiny", detail(a).mPackageName);
    }

    @Test
    public void folderButtonTogglesTab() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.container);
        // The pager has 4 pages with the tab hidden and 5 with it shown; each press of the folder
        // button flips the setting.
        assertEquals(4, pager.getAdapter().getCount());
        a.findViewById(R.id.folder_button).performClick();
        assertTrue(a.isOriginalApksTabEnabled());
        assertEquals(5, pager.getAdapter().getCount());
        a.findViewById(R.id.folder_button).performClick();
        assertFalse(a.isOriginalApksTabEnabled());
        assertEquals(4, pager.getAdapter().getCount());
    }

    @Test
    public void floatingMenuAddsFromFileLinkAndWebSearch() throws Exception {
        File file = apk(cached("picked.apk"), "org.example.picked", 2, "Picked");
        String url = serve(apk(cached("web.apk"), "org.example.web", 3, "Web"));
        // Adds APKs three ways in turn: a file picker result, the URL dialog, and a download in
        // the in-app browser. It then checks the search action and the browser's start page.
        MainActivity a = startWithTab();
        View root = master(a).getView();
        root.findViewById(R.id.add_from_file_button).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // Simulates the picker returning a file URI.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> apkFile("org.example.picked-2.apk").isFile() && !master(a).isUpdating());
        root.findViewById(R.id.add_from_url_button).performClick();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's EditText is found by type alone, since its text is empty.
        find(input.getWindow().getDecorView(), EditText.class, null).setText(url + "/tiny.apk");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> apkFile("org.example.web-3.apk").isFile() && !master(a).isUpdating());
        root.findViewById(R.id.add_from_web_button).performClick();
        Intent browse = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ApkWebBrowserActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("web", browse.getStringExtra("mode"));
        ApkWebBrowserActivity browser = Robolectric.buildActivity(ApkWebBrowserActivity.class, browse).setup().get();
        // The file from the URL step is deleted, so the wait below proves the browser download
        // made it again.
        apkFile("org.example.web-3.apk").delete();
        browser.startDownload(url + "/tiny.apk");
        assertTrue(browser.isFinishing());
        // Hands the browser's result code and intent back to MainActivity, as the system would
        // when the browser finishes.
        shadowOf(a).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        waitFor(() -> apkFile("org.example.web-3.apk").isFile() && !master(a).isUpdating());
        assertTrue(rows(a).containsAll(Arrays.asList("Picked", "Web")));
        a.onNewIntent(new Intent("com.ralralor.appclones.action.SEARCH_ON_APK_MIRROR").putExtra("name", "Tiny"));
        // Peeks instead of taking, so the intent stays queued for the read below. Waiting for the
        // "mode" extra skips started intents that lack it.
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null
                && shadowOf(a).peekNextStartedActivityForResult().intent.hasExtra("mode"));
        Intent search = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("apkmirror", search.getStringExtra("mode"));
        assertEquals("Tiny", search.getStringExtra("search_query"));
        // Builds a web-mode intent directly to check that the browser's first page is a search for
        // the query.
        Intent web = new Intent(context, ApkWebBrowserActivity.class).putExtra("mode", "web").putExtra("search_query", "Tiny");
        browser = Robolectric.buildActivity(ApkWebBrowserActivity.class, web).setup().get();
        assertEquals("https://www.google.com/search?q=Tiny", shadowOf(browser.webView).getLastLoadedUrl());
    }

    @Test
    public void notAnApkAndFailedDownloadEndInTheirErrors() throws Exception {
        // A text file with an .apk name. It is served too, so both failures start from the same
        // bytes.
        File text = cached("notes.apk");
        Files.write(text.toPath(), "not an apk".getBytes());
        String url = serve(text);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(text), APK_TYPE);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> message().startsWith(a.getString(R.string.apk_copy_error_not_an_apk)));
        // Any path other than /tiny.apk gets a 404 from the server, which should end in the
        // download-failed message.
        a.addApkFromUri(Uri.parse(url + "/missing.apk"), null);
        waitFor(() -> message().startsWith(a.getString(R.string.apk_copy_error_download_failed)));
        // Neither failure may leave a file in the APK directory.
        assertEquals(0, ApkPaths.getApksDir(context).list().length);
    }

    MainActivity startWithTab() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_original_apks_tab", true).commit();
        return start(new Intent());
    }

    View row(MainActivity a, int position) {
        return master(a).mAdapter.getView(position, null, master(a).getListView());
    }

    @Test
    public void listShowsSectionsAndRecentlyClonedHeaderClearsThem() throws Exception {
        // Alpha is 2 hours old, Beta is new and Old is 3 days old. The expected rows list Beta,
        // then Alpha under "Recently added" and leave Old only under "All". broken.apk shows
        // nowhere, and Beta also heads "Recently cloned" through the preference.
        apk(apkFile("a.apk"), "org.example.a", 1, "Alpha").setLastModified(System.currentTimeMillis() - 7200000);
        apk(apkFile("b.apk"), "org.example.b", 2, "Beta");
        apk(apkFile("old.apk"), "org.example.old", 3, "Old").setLastModified(System.currentTimeMillis() - 3 * 86400000L);
        Files.write(apkFile("broken.apk").toPath(), "not an apk".getBytes());
        ApkPaths.addRecentlyCloned(PreferenceManager.getDefaultSharedPreferences(context), "org.example.b");
        MainActivity a = startWithTab();
        assertEquals(Arrays.asList("Recently cloned", "Beta", "Recently added", "Beta", "Alpha", "All", "Alpha", "Beta", "Old"), rows(a));
        // Position 4 is Alpha in the Recently added section (0 header, 1 Beta, 2 header, 3 Beta, 4
        // Alpha). Starring it in the detail view adds a Starred section on top.
        master(a).onListItemClick(master(a).getListView(), row(a, 4), 4, 4);
        waitFor(() -> detail(a) != null && detail(a).getView() != null);
        detail(a).getView().findViewById(R.id.star).performClick();
        waitFor(() -> !master(a).isUpdating() && rows(a).get(0).equals("Starred"));
        assertEquals(Arrays.asList("Starred", "Alpha", "Recently cloned", "Beta"), rows(a).subList(0, 4));
        // After starring, position 2 is the "Recently cloned" header. The first entry of its menu
        // is clear cache, which drops that section while the other sections stay.
        row(a, 2).findViewById(R.id.menu_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(a.getString(R.string.clear_cache), menu.getMenu().getItem(0).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        waitFor(() -> !master(a).isUpdating() && !rows(a).contains("Recently cloned"));
        assertEquals(Arrays.asList("Starred", "Alpha", "Recently added", "Beta", "Alpha", "All", "Alpha", "Beta", "Old"), rows(a));
    }

    @Test
    public void reloadAfterAClearedSearchShowsTheNewApk() throws Exception {
        // While the query "kite" is set, the list holds two rows, the APK's Recently added and All
        // entries, and no headers. After the query is cleared, a reload must also pick up the APK
        // added later.
        apk(apkFile("kite.apk"), "org.example.kite", 1, "Kite Flyer");
        MainActivity a = startWithTab();
        a.showOriginalApksTab();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView) shadowOf(a)
                .getOptionsMenu().findItem(R.id.menu_settings_clone_search).getActionView();
        search.setQuery("kite", false);
        waitFor(() -> rows(a).equals(Arrays.asList("Kite Flyer", "Kite Flyer")));
        search.setQuery("", false);
        apk(apkFile("moon.apk"), "org.example.moon", 2, "Moon");
        master(a).updateData();
        waitFor(() -> !master(a).isUpdating() && rows(a).contains("Moon"));
    }

    @Test
    public void rowMenuSavesSharesAndDeletes() throws Exception {
        // Row 1 is the only APK, below a header. The content URI is registered with the shadow
        // resolver so the saved bytes land in memory, and the wait ends when their count equals
        // the file length.
        File file = apk(apkFile("org.example.a-1.apk"), "org.example.a", 1, "Alpha");
        MainActivity a = startWithTab();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Uri savedUri = Uri.parse("content://org.example.files/saved.apk");
        shadowOf(context.getContentResolver()).registerOutputStream(savedUri, saved);
        row(a, 1).findViewById(R.id.menu_button).performClick();
        click(ShadowDialog.getLatestDialog(), a.getString(R.string.save));
        Intent save = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        shadowOf(a).receiveResult(save, Activity.RESULT_OK, new Intent().setData(savedUri));
        waitFor(() -> saved.size() == file.length());
        row(a, 1).findViewById(R.id.menu_button).performClick();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        // The empty loop above drains the started activities, so the next started intent is the
        // one from share.
        click(ShadowDialog.getLatestDialog(), a.getString(R.string.share));
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent share = shadowOf(a).getNextStartedActivity();
        // Accepts either a chooser wrapping the send intent or a bare send intent.
        Intent sent = Intent.ACTION_CHOOSER.equals(share.getAction()) ? share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        row(a, 1).findViewById(R.id.menu_button).performClick();
        // Delete asks first, and the positive button confirms. The count reaching 0 shows that the
        // section headers go once no APK is left.
        click(ShadowDialog.getLatestDialog(), a.getString(R.string.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !file.exists() && !master(a).isUpdating() && master(a).mAdapter.getCount() == 0);
    }

    @Test
    public void settingsKeepAssetsPerCloneNumberAndDoneClonesFromTheApk() throws Exception {
        // While settings are shared, the icon asset is stored under
        // original_apks_assets/<package>/. Turning on individual settings for clone 2 moves it
        // into subfolder 2, where getInputStream still finds it. The fab then builds a clone whose
        // file and package name are org.example.d.
        apk(apkFile("org.example.a-1.apk"), "org.example.a", 1, "Alpha");
        MainActivity a = startWithTab();
        master(a).onListItemClick(master(a).getListView(), row(a, 1), 1, 1);
        waitFor(() -> detail(a) != null && detail(a).getView() != null);
        OriginalApksDetailFragment detail = detail(a);
        try (OutputStream os = detail.getAssetProvider().getOutputStream(AssetProvider.AssetType.LAUNCHER_ICON)) {
            os.write(new byte[] {1, 2, 3});
        }
        File shared = new File(context.getFilesDir(), "original_apks_assets/org.example.a/LAUNCHER_ICON.asset");
        assertTrue(shared.isFile());
        detail.setIndividualCloneSettings(2, true);
        assertFalse(shared.exists());
        assertTrue(new File(shared.getParentFile(), "2/LAUNCHER_ICON.asset").isFile());
        assertNotNull(detail.getAssetProvider().getInputStream(AssetProvider.AssetType.LAUNCHER_ICON));
        detail.getView().findViewById(R.id.fab).performClick();
        File clones = ApkPaths.getClonedApksDir(context);
        waitFor(() -> Arrays.asList(clones.list()).contains("org.example.d.apk"));
        assertEquals("org.example.d", context.getPackageManager().getPackageArchiveInfo(new File(clones, "org.example.d.apk").getPath(), 0).packageName);
    }

    @Test
    public void apkOfAPackageWithoutModdingOptionsClones() throws Exception {
        // For this package the detail has no custom package name option (the field is null), yet
        // the fab still writes a cloned APK.
        apk(apkFile("com.android.vending-1.apk"), "com.android.vending", 1, "Store");
        MainActivity a = startWithTab();
        master(a).onListItemClick(master(a).getListView(), row(a, 1), 1, 1);
        waitFor(() -> detail(a) != null && detail(a).getView() != null);
        assertNull(detail(a).mCustomPackageNameOption);
        detail(a).getView().findViewById(R.id.fab).performClick();
        File clones = ApkPaths.getClonedApksDir(context);
        waitFor(() -> Arrays.stream(clones.list()).anyMatch(name -> name.endsWith(".apk")));
    }
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void tabletMultiSelectSavesSharesAndDeletesSeveral() throws Exception {
        // Both files are 3 days old, so they appear only under All, at positions 1 and 2 below
        // header 0.
        File[] files = {apk(apkFile("a.apk"), "org.example.a", 1, "Alpha"), apk(apkFile("b.apk"), "org.example.b", 2, "Beta")};
        for (File f : files) f.setLastModified(System.currentTimeMillis() - 3 * 86400000L);
        MainActivity a = startWithTab();
        android.widget.ListView list = master(a).getListView();
        // A long press starts the action mode with position 1 selected; a plain click then adds
        // position 2.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        list.performItemClick(null, 2, 2);
        helpers.ActionModeHelper<?> mode = master(a).mActionModeHelper;
        assertEquals(2, mode.selectedItems.size());
        mode.onActionItemClicked(mode.actionMode.getMenu().findItem(R.id.item_save));
        File dir = Files.createTempDirectory("apks").toFile();
        // A directory URI is returned as the result, and each APK is saved as
        // label_versionName.apk.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
        waitFor(() -> dir.list().length == 2);
        assertEquals(new TreeSet<>(Arrays.asList("Alpha_1.0.apk", "Beta_2.0.apk")), new TreeSet<>(Arrays.asList(dir.list())));
        while (shadowOf(a).getNextStartedActivity() != null) ;
        // The chooser's EXTRA_INTENT must carry both APKs as streams.
        mode.onActionItemClicked(mode.actionMode.getMenu().findItem(R.id.item_share));
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent sent = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(2, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        mode.onActionItemClicked(mode.actionMode.getMenu().findItem(R.id.item_delete));
        // Before anything is deleted, message() must read the confirmation question.
        assertEquals(a.getString(R.string.delete_apks_question), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !files[0].exists() && !files[1].exists() && !master(a).isUpdating() && master(a).mAdapter.getCount() == 0);
    }
}
