/*
 * Robolectric tests for the clone task, started from the app's settings screen. setUp grants
 * premium and writes a renamed copy of resources.ap_ as an APK for PKG. It registers that APK with
 * the shadow package manager, then opens MainActivity and clicks the app's row to reach
 * MyDetailFragment. Each test edits that fragment's CloneSettings, clicks R.id.fab and waits for
 * install intents or dialogs. doneButtonClonesTheApp then inspects the output: the parsed binary
 * manifest, stored settings, the XZ-compressed original, the replaced icon and the signatures.
 * Native graphics mode makes bitmaps encode and decode real pixels for the icon check.
 */
package com.ralralor.appclones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.core.common.settings.AssetProvider;
import app.core.main.ApkPaths;
import app.shared.core.billing.Licensing;
import app.shared.core.billing.products.PremiumFeature;
import base.cloner.app.AppInfoHolder;
import com.android.apksig.ApkVerifier;
import com.ralralor.appclones.activity.MainActivity;
import com.ralralor.appclones.fragment.MyDetailFragment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.tukaani.xz.XZInputStream;

import pxb.android.axml.Axml;
import pxb.android.axml.AxmlReader;

/** Issue 6: the clone task, started by the settings screen's done button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloningTest extends AppTestCase {
    /**
     * Both names are 22 characters long, which replace needs because it overwrites the manifest's
     * strings in place.
     */
    static final String PKG = "org.example.notes.free"; // as long as com.ralralor.appclones

    /** A small APK: the build's resources.ap_ renamed to PKG, its launcher icon a PNG drawable. */
    static File buildApk(Context context) throws Exception {
        File apk = new File(context.getCacheDir(), "notes.apk");
        try (ZipFile in = new ZipFile("target/resources.ap_");
             ZipOutputStream out = new ZipOutputStream(new java.io.FileOutputStream(apk))) {
            for (ZipEntry entry : java.util.Collections.list(in.entries())) {
                byte[] data = IOUtils.toByteArray(in.getInputStream(entry));
                if (entry.getName().equals("AndroidManifest.xml")) {
                    // Binary manifest strings are stored as UTF-16LE, so the name is swapped in
                    // that encoding; equal lengths keep every offset in the string pool valid.
                    data = replace(data, "com.ralralor.appclones".getBytes(StandardCharsets.UTF_16LE),
                            PKG.getBytes(StandardCharsets.UTF_16LE));
                    // Resource references are 4-byte little-endian IDs, so the launcher icon
                    // reference is pointed at a PNG drawable whose pixels the test can check
                    // later.
                    data = replace(data, le(R.drawable.ic_launcher), le(R.drawable.abc_ic_menu_copy_mtrl_am_alpha));
                }
                // Only the name is copied into the new entry, so every entry is written with the
                // stream's default method.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
            }
        }
        return apk;
    }

    /**
     * Little-endian bytes of v, lowest first: 0x11223344 gives 44 33 22 11.
     */
    static byte[] le(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /**
     * Overwrites every match in the array itself and returns that same array. Scanning continues
     * inside a replaced region, and to must fit in the bytes left from each match.
     */
    static byte[] replace(byte[] data, byte[] from, byte[] to) {
        for (int i = 0; i + from.length <= data.length; i++) {
            int j = 0;
            while (j < from.length && data[i + j] == from[j]) j++;
            if (j == from.length) System.arraycopy(to, 0, data, i, to.length);
        }
        return data;
    }

    /**
     * The label "Notes" is what the refusal message names; versionName and versionCode are just
     * plausible values for the record.
     */
    static void install(Context context, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.versionName = "2.1";
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.enabled = true;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Each pass runs all due main-looper work without moving the clock, then sleeps 50 ms, for up
     * to 3600 passes. On failure the message is the current dialog's text, so an error dialog
     * shows up in the report.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(dialogText(), condition.getAsBoolean());
    }

    /**
     * Queued starts are consumed, including ones that don't match, so a second call returns the
     * next matching intent; the batch test relies on this.
     */
    static Intent waitForStarted(MainActivity activity, String action) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; )
                if (action.equals(i.getAction())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens the app's settings screen from the Apps tab. */
    static MyDetailFragment openSettings(MainActivity activity) throws Exception {
        // Waits for the row first, then looks it up again, because positions can change while the
        // list loads.
        waitFor(() -> findRow(activity) >= 0);
        ListView list = activity.getOriginalAppsTab().master.getListView();
        int row = findRow(activity);
        // Clicks the row with a freshly built view, at the row's own position and ID.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        waitFor(() -> activity.getOriginalAppsTab().detail != null && activity.getOriginalAppsTab().detail.getView() != null);
        return activity.getOriginalAppsTab().detail;
    }

    /**
     * Returns -1 while the tab, its master fragment or its view is missing, or when no row holds
     * PKG.
     */
    static int findRow(MainActivity activity) {
        if (activity.getOriginalAppsTab() == null || activity.getOriginalAppsTab().master == null
                || activity.getOriginalAppsTab().master.getView() == null) return -1;
        ListView list = activity.getOriginalAppsTab().master.getListView();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AppInfoHolder && PKG.equals(((AppInfoHolder) item).packageName)) return i;
        }
        return -1;
    }

    final Context context = RuntimeEnvironment.getApplication();
    File apk;
    MainActivity activity;
    MyDetailFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Premium is granted before the settings screen opens, so premium options apply to the
        // clone.
        Licensing.setPurchasedForTesting(PremiumFeature.class, true);
        apk = buildApk(context);
        install(context, apk);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = openSettings(activity);
    }

    @After
    public void tearDown() {
        Licensing.setPurchasedForTesting(PremiumFeature.class, false);
    }

    @Test
    public void doneButtonClonesTheApp() throws Exception {
        CloneSettings settings = fragment.mCloneSettings;
        settings.name = "Work notes";
        settings.cloneNumber = 3;
        settings.bundleOriginalApp = true;
        settings.replaceLauncherIcon = true;
        settings.muteOnStart = true;
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The red icon is written through the screen's asset provider before the done button is
        // pressed.
        try (OutputStream os = fragment.getAssetProvider().getOutputStream(AssetProvider.AssetType.LAUNCHER_ICON)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // R.id.fab is the settings screen's done button, which starts the clone task.
        fragment.getView().findViewById(R.id.fab).performClick();
        Intent install = waitForStarted(activity, Intent.ACTION_INSTALL_PACKAGE);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        String clonePkg = ApkPaths.getClonePackageName(context, PKG, settings);
        File clone = new File(ApkPaths.getClonedApksDir(context), clonePkg + ".apk");
        // The install URI is a FileProvider content URI ending in the clone file's name.
        assertEquals("content://com.ralralor.appclones.fileprovider/files/" + clone.getName(), install.getData().toString());

        try (ZipFile zip = new ZipFile(clone)) {
            Axml axml = new Axml();
            new AxmlReader(IOUtils.toByteArray(zip.getInputStream(zip.getEntry("AndroidManifest.xml")))).accept(axml);
            // The first root node of the parsed tree is the manifest element.
            Axml.Node manifest = axml.firsts.get(0);
            assertEquals(clonePkg, attr(manifest, "package"));
            Map<String, Object> meta = new HashMap<>();
            Axml.Node application = null;
            StringBuilder perms = new StringBuilder();
            for (Axml.Node node : manifest.children) {
                if (node.name.equals("application")) application = node;
                if (node.name.equals("uses-permission")) perms.append(attr(node, "name")).append(' ');
            }
            // muteOnStart is on, and the clone must then ask for MODIFY_AUDIO_SETTINGS.
            assertTrue(perms.toString().contains("android.permission.MODIFY_AUDIO_SETTINGS"));
            assertEquals("Work notes", attr(application, "label"));
            String authority = null;
            for (Axml.Node node : application.children) {
                if (node.name.equals("meta-data")) meta.put(String.valueOf(attr(node, "name")), attr(node, "value"));
                if (node.name.equals("provider")) authority = (String) attr(node, "authorities");
            }
            assertEquals(clonePkg + ".fileprovider", authority);
            assertEquals(PKG, meta.get(ApkPaths.META_ORIGINAL_PACKAGE_NAME));
            // Numeric meta-data is read back as an Integer, so it is compared with an int.
            assertEquals(20180718, meta.get("com.ralralor.appclones.appClonerClassesVersionCode"));
            assertEquals(Boolean.FALSE, meta.get("com.ralralor.appclones.ignoreUpdates"));
            // The settings are stored inside the APK, and readCloneSettings gets the name and
            // number back.
            CloneSettings read = ApkPaths.readCloneSettings(context, clone);
            assertEquals("Work notes", read.name);
            assertEquals(3, read.cloneNumber);
            // With bundleOriginalApp set, the original is stored XZ-compressed under
            // ORIGINAL_APK_ENTRY and must decompress to the input APK's exact bytes.
            try (InputStream xz = new XZInputStream(zip.getInputStream(zip.getEntry(ApkPaths.ORIGINAL_APK_ENTRY)))) {
                assertArrayEquals(java.nio.file.Files.readAllBytes(apk.toPath()), IOUtils.toByteArray(xz));
            }
            // The xxhdpi PNG of the drawable that buildApk made the launcher icon; its centre
            // pixel must be the red that was written.
            byte[] icon = IOUtils.toByteArray(zip.getInputStream(zip.getEntry("res/drawable-xxhdpi-v4/abc_ic_menu_copy_mtrl_am_alpha.png")));
            Bitmap bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
            assertEquals(Color.RED, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        }
        // apksig must verify the clone with both the v1 (JAR) and v2 schemes.
        ApkVerifier.Result result = new ApkVerifier.Builder(clone).build().verify();
        assertTrue(result.getErrors().toString(), result.isVerified());
        assertTrue(result.isVerifiedUsingV1Scheme() && result.isVerifiedUsingV2Scheme());
    }

    @Test
    public void batchClonesTwoNumbers() throws Exception {
        // Range 4 to 5 inclusive, so two clones and two install intents with different URIs.
        fragment.mCloneSettings.enableBatchCloning = true;
        fragment.mCloneSettings.fromCloneNumber = 4;
        fragment.mCloneSettings.toCloneNumber = 5;
        fragment.getView().findViewById(R.id.fab).performClick();
        Intent first = waitForStarted(activity, Intent.ACTION_INSTALL_PACKAGE);
        Intent second = waitForStarted(activity, Intent.ACTION_INSTALL_PACKAGE);
        assertNotEquals(first.getData(), second.getData());
        // Each number maps to its own clone file, whose stored settings keep that number.
        for (int n = 4; n <= 5; n++) {
            CloneSettings settings = new CloneSettings();
            settings.cloneNumber = n;
            File clone = new File(ApkPaths.getClonedApksDir(context), ApkPaths.getClonePackageName(context, PKG, settings) + ".apk");
            assertEquals(n, ApkPaths.readCloneSettings(context, clone).cloneNumber);
        }
    }

    /** A refused package ends in its message; a failing clone in the error dialog. */
    @Test
    public void refusalAndErrorEndInDialogs() throws Exception {
        // Config.CURRENT is shared static state, so the list is saved here and restored in
        // finally.
        List<String> banned = Config.CURRENT.bannedLegalReasonsPackageNames;
        Config.CURRENT.bannedLegalReasonsPackageNames = Collections.singletonList(PKG);
        try {
            fragment.getView().findViewById(R.id.fab).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The refusal message is formatted with the app's label, "Notes".
            assertTrue(dialogText().contains(context.getString(R.string.cloning_refused_legal_reasons, "Notes")));
        } finally {
            Config.CURRENT.bannedLegalReasonsPackageNames = banned;
        }
        // Overwriting the APK with text that isn't a zip makes the next clone fail; the error
        // dialog must appear and the activity must stay open.
        FileUtils.writeStringToFile(apk, "not a zip", StandardCharsets.UTF_8);
        fragment.getView().findViewById(R.id.fab).performClick();
        waitFor(() -> dialogText().contains(context.getString(R.string.title_cloning_failed)));
        assertFalse(activity.isFinishing());
    }

    /**
     * Returns an empty string when no dialog is showing.
     */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder sb = new StringBuilder();
        if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /**
     * Text from every TextView, each followed by a newline; unlike ClonedAppsTest.texts,
     * visibility is not checked.
     */
    static void texts(android.view.View view, StringBuilder sb) {
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts(((android.view.ViewGroup) view).getChildAt(i), sb);
    }

    /**
     * Returns the value of the first attribute with that name, or null. Only the name is compared,
     * not its namespace.
     */
    static Object attr(Axml.Node node, String name) {
        for (Axml.Node.Attr attr : node.attrs) if (name.equals(attr.name)) return attr.value;
        return null;
    }
}
