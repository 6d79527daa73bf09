/*
 * Resets static caches, singletons and license flags before each test, and JUnit runs this @Before
 * ahead of any subclass one. It also supplies two APK helpers: one copies the build's compiled
 * manifest into a new zip, and the other runs the real clone task and reads back the APK it
 * produced.
 */
package com.ralralor.appclones;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import app.core.main.CloneTask;
import app.core.main.util.CloningProgressHandler;
import com.ralralor.appclones.activity.MainActivity;

import app.base.core.license.feature.PremiumFeature2;
import app.shared.core.billing.Licensing;
import app.shared.core.billing.products.PremiumFeature;
import app.shared.core.install.UpdateChecker;
import base.app.common.licensing.features.HugeDonationLicense;
import core.app.common.license.feature.PreferencesEditorFeature;

/**
 * Base of the Robolectric test classes. Each test gets a new Application with its own data folder,
 * but static fields live on: this clears those that keep an earlier test's context, files or state.
 */
public abstract class AppTestCase {

    @Before
    public void forgetEarlierTests() throws Exception {
        // FileProvider keeps its path roots per authority in this private static map; those roots
        // point into an earlier test's data folder, so the map is emptied by reflection.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Nulling the singletons makes them be created again for this test's Application.
        CloneSettingsRepository.sInstance = null;
        AppIssues.sInstance = null;
        UpdateChecker.instance = null;
        Config.CURRENT = new Config();
        // Each listed feature is marked as not bought, so a purchase made in one test does not
        // unlock premium paths in the next.
        for (Class<?> feature : new Class<?>[] {PremiumFeature.class, PremiumFeature2.class,
                PreferencesEditorFeature.class, HugeDonationLicense.class}) {
            Licensing.setPurchasedForTesting(feature, false);
        }
    }

    /** A small APK: this app's compiled manifest alone, from the build's resources. */
    static File manifestOnlyApk(File file) throws Exception {
        // Reads the compiled manifest from the build's resource archive and writes it as the only
        // entry of the new zip at the given path.
        try (ZipFile res = new ZipFile("target/resources.ap_");
             ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
            zos.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zos.write(IOUtils.toByteArray(res.getInputStream(res.getEntry("AndroidManifest.xml"))));
        }
        return file;
    }

    /** Runs the clone task on the original without installing; the clone APK's package, not yet installed. */
    static PackageInfo makeClone(MainActivity activity, ApplicationInfo original, CloneSettings settings) throws Exception {
        AtomicReference<List<File>> out = new AtomicReference<>();
        // On success the callback stores the APK list; on failure it stores an empty list so the
        // wait ends early, after which get(0) throws and fails the caller.
        new CloneTask(activity, new CloningProgressHandler(activity), original, new CloneTask.Callback() {
            public void onCloned(List<File> apkFiles) { out.set(apkFiles); }
            public void onFailed(Exception e) { out.set(java.util.Collections.emptyList()); }
        }, false, settings, null).start();
        // At most 1200 rounds, each idling the main looper and sleeping 50 ms, about one minute of
        // real time, so messages the task posts reach the callback.
        for (int i = 0; i < 1200 && out.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        File apk = out.get().get(0);
        // GET_META_DATA keeps the clone's meta-data; the source paths are set here so code reading
        // the APK through ApplicationInfo finds this file.
        PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(apk.getPath(), PackageManager.GET_META_DATA);
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        return info;
    }
}
