/*
 * Builds clone APKs on a worker thread: start runs run, which calls cloneAll, which calls
 * buildClone once per clone number. buildClone first rewrites the binary manifest, and that step
 * also collects the launcher icon resource ids that replaceIcons then resolves through
 * resources.arsc. It then streams the remaining zip entries into an unsigned temp APK, appends the
 * settings JSON, provider assets and optionally the XZ-compressed source APK, and hands the file
 * to writeSigned and sign. The constructor's private settings copy, the progress handler and the
 * signing key files under files/signing are shared by every clone of one run. checkAllowed is a
 * separate static check that callers use before a task is built.
 */
package app.core.main;

import app.base.core.keystore.KeyStoreManager;
import app.base.core.util.Logger;
import app.common.core.install.ApkInstaller;
import app.core.common.settings.AssetProvider;
import app.core.main.util.CloningProgressHandler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.apksig.ApkSigner;
import com.ralralor.appclones.AppIssues;
import com.ralralor.appclones.CloneSettings;
import com.ralralor.appclones.Config;
import com.ralralor.appclones.PackageNameReplacer;
import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.MainActivity;
import com.ralralor.appclones.keystore.KeyStoreInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import pxb.android.arsc.ArscParser;
import pxb.android.arsc.Pkg;
import pxb.android.arsc.ResEntry;
import pxb.android.arsc.Type;
import pxb.android.arsc.Value;
import pxb.android.axml.Axml;
import pxb.android.axml.AxmlReader;
import pxb.android.axml.AxmlWriter;
import pxb.android.axml.NodeVisitor;

/**
 * The clone task. It reads the original APK, and for each clone
 * number writes one signed clone APK in a single pass over the zip entries: every entry is
 * copied except the manifest and the old signature files; the manifest is rewritten for the new
 * package; launcher icon images may be replaced; the settings, their assets and optionally the
 * XZ-compressed original APK are added. The result is signed (v1 + v2), written to the cloned
 * APKs folder, added to the recently cloned list and handed to the installer.
 */
public class CloneTask {
    public static final String TAG = CloneTask.class.getSimpleName();

    /**
     * Sent through LocalBroadcastManager once per finished APK, with the APK's path in the
     * "apk_file" extra, so only receivers in this process get it.
     */
    public static final String ACTION_CLONE_SUCCESS = "com.ralralor.appclones.ACTION_CLONE_SUCCESS";

    /** Meta-data keys the app reads back from installed clones and clone APKs. */
    public static final String META_NAME = "com.ralralor.appclones.name";
    /**
     * Written as a string meta-data value: this app's own versionName, or an empty string when the
     * package manager cannot report it.
     */
    public static final String META_APP_CLONER_VERSION_NAME = "com.ralralor.appclones.appClonerVersionName";
    public static final String META_CLASSES_VERSION_CODE = "com.ralralor.appclones.appClonerClassesVersionCode";
    /**
     * Written as a boolean: true unless the settings set disableRuntimeModdingOptions, so the
     * flag's sense is the inverse of the setting.
     */
    public static final String META_RUNTIME_MODDING_OPTIONS = "com.ralralor.appclones.runtimeModdingOptions";
    public static final String META_HIDE_FROM_CLONED_APPS = "com.ralralor.appclones.hideFromClonedApps";
    public static final String META_IGNORE_UPDATES = "com.ralralor.appclones.ignoreUpdates";

    /**
     * Version of the clone layout this engine writes (settings entry and meta-data). Clones from
     * 20180718 on accept settings sent at run time.
     */
    public static final int CLASSES_VERSION_CODE = 20180718;

    /**
     * Given back to the android prefix after the manifest is read, and used by findAttr to match
     * attributes by name within this namespace.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Resource ids that findAttr matches first, so attributes whose names were stripped from a
     * shrunk manifest are still found.
     */
    private static final int ATTR_LABEL = android.R.attr.label;
    private static final int ATTR_ICON = android.R.attr.icon;
    private static final int ATTR_NAME = android.R.attr.name;
    private static final int ATTR_PERMISSION = android.R.attr.permission;
    private static final int ATTR_READ_PERMISSION = android.R.attr.readPermission;
    private static final int ATTR_WRITE_PERMISSION = android.R.attr.writePermission;
    private static final int ATTR_SHARED_USER_ID = android.R.attr.sharedUserId;
    private static final int ATTR_EXPORTED = android.R.attr.exported;
    private static final int ATTR_AUTHORITIES = android.R.attr.authorities;
    private static final int ATTR_MANAGE_SPACE_ACTIVITY = android.R.attr.manageSpaceActivity;
    private static final int ATTR_VALUE = android.R.attr.value;
    private static final int ATTR_BACKUP_AGENT = android.R.attr.backupAgent;
    private static final int ATTR_TARGET_ACTIVITY = android.R.attr.targetActivity;
    private static final int ATTR_VERSION_CODE = android.R.attr.versionCode;
    private static final int ATTR_VERSION_NAME = android.R.attr.versionName;
    private static final int ATTR_PARENT_ACTIVITY_NAME = android.R.attr.parentActivityName;
    private static final int ATTR_ROUND_ICON = android.R.attr.roundIcon;

    /**
     * MIME type given to the document created in a tree-URI output folder.
     */
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Told when the whole task has ended (on the worker thread).
     */
    public interface Callback {
        /**
         * Receives the clone APK files in clone-number order, after they have gone to the
         * installer when install is set.
         */
        void onCloned(List<File> apkFiles);

        /**
         * Receives any exception from any step of run, including broadcasting and installing,
         * after progressHandler.onError has seen it.
         */
        void onFailed(Exception e);
    }

    /** The hosting MainActivity; null when the task runs for another activity. */
    public final MainActivity activity;
    /**
     * The activity as given, of any type; it is the context for the start label, broadcasts and
     * the installer, while activity is only set for a MainActivity.
     */
    private final Activity host;
    /**
     * Receives onStart, then onProgress percentages spread over 0..100 for the whole batch, then
     * either onDone or onError.
     */
    private final CloningProgressHandler progressHandler;
    /**
     * Source of the APK path, the package name written into the clone's meta-data, and the
     * fallback label.
     */
    private final ApplicationInfo original;
    @Nullable
    private final Callback callback;
    private final boolean install;
    /**
     * The task's private copy; each clone works on a further copy, so setting the clone number for
     * one clone does not change this one.
     */
    private final CloneSettings cloneSettings;
    @Nullable
    private final AssetProvider assetProvider;

    /**
     * @param callback      told the result once the task has ended; null for none
     * @param install       whether the clone APKs go to the installer at the end; null means true
     * @param cloneSettings copied here, so later changes by the caller do not reach the task
     */
    public CloneTask(Activity activity, CloningProgressHandler progressHandler, ApplicationInfo original,
                        @Nullable Callback callback, @Nullable Boolean install,
                        CloneSettings cloneSettings, @Nullable AssetProvider assetProvider) {
        // Null when the host is not a MainActivity, for example when the task runs for another
        // activity.
        this.activity = activity instanceof MainActivity ? (MainActivity) activity : null;
        this.host = activity;
        this.progressHandler = progressHandler;
        this.original = original;
        this.callback = callback;
        // A null flag counts as true, so by default the finished APKs go to the installer.
        this.install = install == null || install;
        // Copied here so that changes the caller makes after construction do not reach the worker
        // thread.
        this.cloneSettings = CloneSettings.copy(cloneSettings);
        this.assetProvider = assetProvider;
    }

    /**
     * Runs the task on a worker thread.
     */
    public void start() {
        // Everything in run, including the progress callbacks and the Callback methods, runs on
        // this new thread rather than on the caller's thread.
        new Thread(this::run, "CloneTask").start();
    }

    /**
     * When onDone has run but broadcasting or installing then throws, the handler also gets
     * onError and the callback gets onFailed, so both kinds of callback can arrive for one run.
     */
    private void run() {
        try {
            progressHandler.onStart(getOriginalLabel(host, original));
            List<File> apkFiles = cloneAll();
            progressHandler.onDone(apkFiles);
            for (File apkFile : apkFiles) {
                Intent intent = new Intent(ACTION_CLONE_SUCCESS);
                intent.putExtra("apk_file", apkFile.getPath());
                LocalBroadcastManager.getInstance(host).sendBroadcast(intent);
            }
            if (install) {
                // The whole list is passed at once, in clone-number order.
                ApkInstaller.install(host, apkFiles, true, null);
            }
            if (callback != null) {
                callback.onCloned(apkFiles);
            }
        } catch (Exception e) {
            progressHandler.onError(e);
            if (callback != null) {
                callback.onFailed(e);
            }
        }
    }

    /**
     * Builds one clone APK per clone number (fromCloneNumber..toCloneNumber when batch cloning)
     * and returns the files, in clone number order.
     */
    private List<File> cloneAll() throws Exception {
        // The application context is used for files, preferences and the package manager for the
        // rest of the task.
        Context context = host.getApplicationContext();
        // publicSourceDir is preferred and sourceDir is the fallback; the canRead check makes a
        // missing or unreadable APK fail with the path in its message before any work starts.
        String sourcePath = original.publicSourceDir != null ? original.publicSourceDir : original.sourceDir;
        if (sourcePath == null || !new File(sourcePath).canRead()) {
            throw new IOException("Cannot read the APK file of " + original.packageName + ": " + sourcePath);
        }
        File sourceApk = new File(sourcePath);
        String originalLabel = getOriginalLabel(context, original);

        // Example: batch cloning from 3 to 5 gives [3, 4, 5], while without batch cloning only
        // settings.cloneNumber is used. A range with from greater than to gives an empty list,
        // which is rejected just below.
        List<Integer> cloneNumbers = new ArrayList<>();
        if (cloneSettings.enableBatchCloning) {
            for (int n = cloneSettings.fromCloneNumber; n <= cloneSettings.toCloneNumber; n++) {
                cloneNumbers.add(n);
            }
        } else {
            cloneNumbers.add(cloneSettings.cloneNumber);
        }
        if (cloneNumbers.isEmpty()) {
            throw new IllegalArgumentException("No clone number in " + cloneSettings.fromCloneNumber
                    + ".." + cloneSettings.toCloneNumber);
        }

        // Loaded once and reused for every clone of the batch; null means the app's own icon
        // images are kept, though they may still be flipped.
        Bitmap replacementIcon = loadReplacementIcon(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        List<File> apkFiles = new ArrayList<>();
        for (int i = 0; i < cloneNumbers.size(); i++) {
            int cloneNumber = cloneNumbers.get(i);
            // Each clone carries the settings of its own number, so a later update from these
            // settings rebuilds exactly this clone.
            CloneSettings settings = CloneSettings.copy(cloneSettings);
            settings.cloneNumber = cloneNumber;
            // Cleared so the settings embedded in each clone describe a single clone and not the
            // whole batch.
            settings.enableBatchCloning = false;
            // The custom name wins over the original label. Example: name "Chat", batch cloning
            // with batchAppendCloneNumber and clone 4 give the label "Chat 4".
            String label = !TextUtils.isEmpty(cloneSettings.name) ? cloneSettings.name : originalLabel;
            if (cloneSettings.enableBatchCloning && cloneSettings.batchAppendCloneNumber) {
                label = label + " " + cloneNumber;
            }
            // Can throw IllegalArgumentException when the original or the custom package name is
            // not valid; that ends the task through run's catch.
            String clonePackageName = ApkPaths.getClonePackageName(context, original.packageName, settings);
            Logger.debug(TAG, "cloneAll; packageName: " + original.packageName + ", clonePackageName: "
                    + clonePackageName + ", cloneNumber: " + cloneNumber);

            // Each clone gets an equal slice of 0..100. Example with 3 clones: i = 0 gives 0..33,
            // i = 1 gives 33..66 and i = 2 gives 66..100.
            int progressFrom = i * 100 / cloneNumbers.size();
            int progressTo = (i + 1) * 100 / cloneNumbers.size();
            File apkFile = buildClone(context, sourceApk, settings, clonePackageName, label,
                    replacementIcon, progressFrom, progressTo);
            apkFiles.add(apkFile);
            // Records the original package, not the clone's; addRecentlyCloned moves an existing
            // entry to the head, so a batch leaves a single entry for the original.
            ApkPaths.addRecentlyCloned(preferences, original.packageName);
        }
        return apkFiles;
    }

    private File buildClone(Context context, File sourceApk, CloneSettings settings, String clonePackageName,
                            String label, @Nullable Bitmap replacementIcon, int progressFrom, int progressTo)
            throws Exception {
        // Scratch folder under the cache directory for the unsigned APK.
        File workDir = new File(context.getCacheDir(), "cloning");
        if (!workDir.isDirectory() && !workDir.mkdirs()) {
            throw new IOException("Cannot create " + workDir);
        }
        // Removed in the finally below whether signing succeeds or fails.
        File unsignedApk = File.createTempFile("unsigned", ".apk", workDir);
        try {
            // Both streams are closed at the end of this block, which writes the zip's central
            // directory before sign reads the unsigned file.
            try (ZipFile zipFile = new ZipFile(sourceApk);
                 ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(unsignedApk)))) {
                // A missing manifest fails here, before anything is written to the output zip.
                ZipEntry manifestEntry = zipFile.getEntry("AndroidManifest.xml");
                if (manifestEntry == null) {
                    throw new IOException("Not an APK file (no AndroidManifest.xml): " + sourceApk);
                }
                // Filled by rewriteManifest with the icon resource ids, and only then read by
                // replaceIcons, so the two calls must stay in this order.
                ManifestInfo manifestInfo = new ManifestInfo();
                byte[] manifest = rewriteManifest(context, readEntry(zipFile, manifestEntry), settings,
                        clonePackageName, label, manifestInfo);
                Map<String, byte[]> icons = replaceIcons(zipFile, manifestInfo.iconIds, settings, replacementIcon);

                // The rewritten manifest is put in first, so the loop below skips the original
                // manifest entry. Any entry name that appears more than once in the source is
                // copied only at its first occurrence.
                Set<String> written = new HashSet<>();
                putEntry(zos, "AndroidManifest.xml", manifest, false);
                written.add("AndroidManifest.xml");

                // At least 1, so the progress formula below never divides by zero on an empty zip.
                int count = Math.max(1, zipFile.size());
                int index = 0;
                int lastPercent = -1;
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    index++;
                    // Skipped: names already written, the old signature files, the source's own
                    // app-specific assets (new ones are added after the loop, so names cannot
                    // repeat), and native libraries when skipNativeLibraries is set.
                    if (!written.add(name) || isSignatureEntry(name) || name.startsWith(ApkPaths.ASSET_ENTRY_PREFIX)
                            || (settings.skipNativeLibraries && name.startsWith("lib/"))) {
                        continue;
                    }
                    // A replaced icon stays stored when its source entry was stored; otherwise it
                    // is deflated.
                    byte[] icon = icons.get(name);
                    if (icon != null) {
                        putEntry(zos, name, icon, entry.getMethod() == ZipEntry.STORED);
                    } else {
                        copyEntry(zipFile, entry, zos);
                    }
                    // Copying takes the first 70 percent of this clone's slice. Example: slice
                    // 0..50, 200 entries, index 100 gives 50 * 7 * 100 / 2000 = 17 by integer
                    // division, so multiplying before dividing keeps the fraction.
                    int percent = progressFrom + (progressTo - progressFrom) * 7 * index / (10 * count);
                    // Only changed values are reported, so the handler gets at most about one call
                    // per percent.
                    if (percent != lastPercent) {
                        progressHandler.onProgress(percent);
                        lastPercent = percent;
                    }
                }

                ByteArrayOutputStream json = new ByteArrayOutputStream();
                // Each clone's own settings copy, in the CloneSettings.newGson() JSON format that
                // ApkPaths reads back from SETTINGS_ENTRY.
                json.write(CloneSettings.newGson().toJson(settings).getBytes(StandardCharsets.UTF_8));
                putEntry(zos, ApkPaths.SETTINGS_ENTRY, json.toByteArray(), false);

                if (assetProvider != null) {
                    for (AssetProvider.AssetType type : AssetProvider.AssetType.values()) {
                        // A null stream means the provider has no asset of that type and no entry
                        // is written; try-with-resources skips closing a null resource.
                        try (InputStream in = assetProvider.getInputStream(type)) {
                            if (in != null) {
                                // Example entry name: "assets/appcloner/LAUNCHER_ICON.asset" for
                                // the LAUNCHER_ICON type.
                                zos.putNextEntry(new ZipEntry(ApkPaths.ASSET_ENTRY_PREFIX + type.name() + ApkPaths.ASSET_ENTRY_SUFFIX));
                                IOUtils.copy(in, zos);
                                zos.closeEntry();
                            }
                        }
                    }
                }

                // The source APK is compressed at LZMA2 preset 1 into ORIGINAL_APK_ENTRY.
                if (settings.bundleOriginalApp) {
                    zos.putNextEntry(new ZipEntry(ApkPaths.ORIGINAL_APK_ENTRY));
                    // Without this override FilterOutputStream would pass each array on byte by
                    // byte, so this write hands whole chunks straight to the zip stream.
                    XZOutputStream xz = new XZOutputStream(new FilterOutputStream(zos) {
                        @Override
                        public void write(byte[] b, int off, int len) throws IOException {
                            out.write(b, off, len);
                        }

                        // A no-op close, so nothing that closes this wrapper can close the zip
                        // stream while later entries are still to be written.
                        @Override
                        public void close() {
                            // the zip stream stays open
                        }
                    }, new LZMA2Options(1));
                    try (InputStream in = new FileInputStream(sourceApk)) {
                        IOUtils.copy(in, xz);
                    }
                    // finish writes the XZ trailer without closing the stream, and it must come
                    // before closeEntry so the whole XZ stream lands inside the entry.
                    xz.finish();
                    zos.closeEntry();
                }
            }
            // Reached only after the zip streams are closed; the clone is then at 80 percent of
            // its slice, and signing follows.
            progressHandler.onProgress(progressFrom + (progressTo - progressFrom) * 8 / 10);

            // The file is named after the clone package, for example "com.example.apr.apk".
            return writeSigned(context, unsignedApk, clonePackageName + ".apk");
        } finally {
            // Runs on success and on failure, so no unsigned APK is left in the cache.
            FileUtils.deleteQuietly(unsignedApk);
        }
    }

    /**
     * Signs into the cloned APKs folder: the output-folder setting (a folder path or a document
     * tree URI), else the app's files folder that the Cloned APKs tab lists. An APK of the same
     * name is kept as "&lt;name&gt;.bak" so it can be reverted. Returns the file to install.
     */
    private File writeSigned(Context context, File unsignedApk, String fileName) throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A "content:" tree URI, a plain folder path, or nothing for the default folder.
        String outputFolder = preferences.getString(ApkPaths.PREF_OUTPUT_FOLDER_URI, null);
        // For a tree URI the APK is signed into cache/cloned and then copied into the tree, and
        // the cache copy is returned because the installer and callbacks take File objects.
        if (!TextUtils.isEmpty(outputFolder) && outputFolder.startsWith("content:")) {
            File outDir = new File(context.getCacheDir(), "cloned");
            if (!outDir.isDirectory() && !outDir.mkdirs()) {
                throw new IOException("Cannot create " + outDir);
            }
            File apkFile = new File(outDir, fileName);
            sign(context, unsignedApk, apkFile);
            DocumentFile tree = DocumentFile.fromTreeUri(context, Uri.parse(outputFolder));
            if (tree == null) {
                throw new IOException("Cannot open the output folder " + outputFolder);
            }
            // A document of the same name is deleted first; unlike the folder branch, no .bak copy
            // is kept here.
            DocumentFile existing = tree.findFile(fileName);
            if (existing != null) {
                existing.delete();
            }
            DocumentFile document = tree.createFile(APK_MIME_TYPE, fileName);
            if (document == null) {
                throw new IOException("Cannot create " + fileName + " in " + outputFolder);
            }
            try (InputStream in = new FileInputStream(apkFile);
                 OutputStream out = context.getContentResolver().openOutputStream(document.getUri())) {
                // openOutputStream can return null, which is turned into an IOException here.
                if (out == null) {
                    throw new IOException("Cannot write " + document.getUri());
                }
                IOUtils.copy(in, out);
            }
            return apkFile;
        }

        // An empty setting means the app's files folder; any other value is taken as a filesystem
        // path.
        File outDir = TextUtils.isEmpty(outputFolder) ? ApkPaths.getClonedApksDir(context) : new File(outputFolder);
        if (!outDir.isDirectory() && !outDir.mkdirs()) {
            throw new IOException("Cannot create " + outDir);
        }
        File apkFile = new File(outDir, fileName);
        // Signing into a .tmp file first means an existing APK is only touched after signing has
        // succeeded.
        File signedApk = new File(outDir, fileName + ".tmp");
        sign(context, unsignedApk, signedApk);
        // Any older .bak is deleted and the current APK becomes the new .bak; if that rename fails
        // the current APK is deleted, so the rename below is not blocked.
        if (apkFile.exists()) {
            File backupFile = new File(outDir, fileName + ".bak");
            FileUtils.deleteQuietly(backupFile);
            if (!apkFile.renameTo(backupFile)) {
                FileUtils.deleteQuietly(apkFile);
            }
        }
        // When the final rename fails, the signed temp file is removed and the task fails.
        if (!signedApk.renameTo(apkFile)) {
            FileUtils.deleteQuietly(signedApk);
            throw new IOException("Cannot write " + apkFile);
        }
        return apkFile;
    }

    // ---------------------------------------------------------------------------------------
    // Manifest

    private static final class ManifestInfo {
        /**
         * Resource ids of the icon and roundIcon references on the application and its launcher
         * components.
         */
        final Set<Integer> iconIds = new HashSet<>();
    }

    /**
     * Reads the binary manifest into an Axml tree, changes the package, versions, shared user id,
     * permissions, class names, provider authorities, labels and meta-data, and writes it back as
     * binary XML. It also records the icon ids in info for replaceIcons.
     */
    private byte[] rewriteManifest(Context context, byte[] data, CloneSettings settings, String clonePackageName,
                                   String label, ManifestInfo info) throws IOException {
        Axml axml = new Axml();
        new AxmlReader(data).accept(axml);
        // The reader loses the URIs of namespace declarations (its index check is inverted).
        // The attributes keep theirs: the android prefix gets its URI back, and the writer
        // declares a prefix of its own for any other namespace the attributes use.
        for (int i = axml.nses.size() - 1; i >= 0; i--) {
            Axml.Ns ns = axml.nses.get(i);
            if (ns.uri == null) {
                if ("android".equals(ns.prefix)) {
                    ns.uri = ANDROID_NS;
                } else {
                    // The loop runs from the end, so removing an entry does not shift entries that
                    // are still to be visited.
                    axml.nses.remove(i);
                }
            }
        }
        // If several top-level manifest elements exist, the last one is used.
        Axml.Node manifest = null;
        for (Axml.Node node : axml.firsts) {
            if ("manifest".equals(node.name)) {
                manifest = node;
            }
        }
        if (manifest == null) {
            throw new IOException("AndroidManifest.xml has no <manifest> element");
        }

        // The package attribute has no namespace and no resource id; -1 turns off the id match in
        // findAttr.
        Axml.Node.Attr packageAttr = findAttr(manifest, null, "package", -1);
        // The manifest's own package, read before the change, is the base for relative class names
        // and for the permission prefixes; the original's package is the fallback when the
        // attribute is missing.
        String packageName = packageAttr != null ? String.valueOf(packageAttr.value) : original.packageName;
        if (packageAttr != null) {
            packageAttr.value = clonePackageName;
        } else {
            manifest.attr(null, "package", -1, NodeVisitor.TYPE_STRING, clonePackageName);
        }

        // Read before any override, so META_VERSION_CODE keeps the original's version. Example:
        // original 42 and settings.versionCode 100 give a manifest versionCode of 100 and
        // meta-data of 42, which ApkPaths.getVersionCode reads back.
        Axml.Node.Attr versionCodeAttr = findAttr(manifest, ANDROID_NS, "versionCode", ATTR_VERSION_CODE);
        int originalVersionCode = versionCodeAttr != null && versionCodeAttr.value instanceof Integer
                ? (Integer) versionCodeAttr.value : 0;
        // Zero or negative keeps the original's versionCode.
        if (settings.versionCode > 0) {
            setAttr(manifest, "versionCode", ATTR_VERSION_CODE, NodeVisitor.TYPE_FIRST_INT, settings.versionCode);
        }
        if (!TextUtils.isEmpty(settings.versionName)) {
            setAttr(manifest, "versionName", ATTR_VERSION_NAME, NodeVisitor.TYPE_STRING, settings.versionName);
        }
        // A shared user id cannot be kept: it would have to be shared with apps of the original
        // signer.
        removeAttr(manifest, "sharedUserId", ATTR_SHARED_USER_ID);
        // After the original value has been removed, a shared user id is only set when the
        // settings give one.
        if (!TextUtils.isEmpty(settings.sharedUserId)) {
            setAttr(manifest, "sharedUserId", ATTR_SHARED_USER_ID, NodeVisitor.TYPE_STRING, settings.sharedUserId);
        }

        // Permissions the app defines itself would clash with the original's, so they are moved
        // to the new package, and every use of them follows.
        Map<String, String> permissions = new HashMap<>();
        // Collects the names of permission, permission-tree and permission-group declarations and
        // their new names.
        for (Axml.Node node : manifest.children) {
            if ("permission".equals(node.name) || "permission-tree".equals(node.name)
                    || "permission-group".equals(node.name)) {
                Axml.Node.Attr name = findAttr(node, ANDROID_NS, "name", ATTR_NAME);
                if (name != null && name.value instanceof String) {
                    String oldName = (String) name.value;
                    // Example: with package com.example.app and clone com.example.apr, a name
                    // starting with the package gets the clone's prefix; when replacePackagePrefix
                    // leaves a name such as org.other.PERM unchanged, it becomes
                    // "com.example.apr.org.other.PERM".
                    String newName = PackageNameReplacer.replacePackagePrefix(oldName, packageName, clonePackageName);
                    if (newName.equals(oldName)) {
                        newName = clonePackageName + "." + oldName;
                    }
                    permissions.put(oldName, newName);
                }
            }
        }

        Set<String> usedPermissions = new HashSet<>();
        // Removes uses-permission entries listed in removePermissions and collects the names that
        // stay, so addPermissions does not add duplicates. A name in both lists is removed here
        // and added again below.
        for (int i = manifest.children.size() - 1; i >= 0; i--) {
            Axml.Node node = manifest.children.get(i);
            if ("uses-permission".equals(node.name) || "uses-permission-sdk-23".equals(node.name)) {
                String name = getString(node, "name", ATTR_NAME);
                if (name != null && settings.removePermissions != null && settings.removePermissions.contains(name)) {
                    manifest.children.remove(i);
                } else if (name != null) {
                    usedPermissions.add(name);
                }
            }
        }
        if (settings.addPermissions != null) {
            for (String permission : settings.addPermissions) {
                if (!usedPermissions.contains(permission)) {
                    // The new element has no namespace, like every element name in a manifest.
                    Axml.Node node = (Axml.Node) manifest.child(null, "uses-permission");
                    node.attr(ANDROID_NS, "name", ATTR_NAME, NodeVisitor.TYPE_STRING, permission);
                }
            }
        }

        // The last application element is used; one is created when there is none, so the code
        // below always has a node to work on.
        Axml.Node application = null;
        for (Axml.Node node : manifest.children) {
            if ("application".equals(node.name)) {
                application = node;
            }
        }
        if (application == null) {
            application = (Axml.Node) manifest.child(null, "application");
        }

        // The label is set only when the settings have a name and keepAppLabel is off; the label
        // used may carry the batch clone number.
        boolean setLabel = !settings.keepAppLabel && !TextUtils.isEmpty(settings.name);
        // Relative names such as ".App" resolve against the manifest package, which is about to
        // change, so they are made absolute against the original package to keep pointing at the
        // existing classes.
        makeAbsolute(application, packageName, "name", ATTR_NAME);
        makeAbsolute(application, packageName, "backupAgent", ATTR_BACKUP_AGENT);
        makeAbsolute(application, packageName, "manageSpaceActivity", ATTR_MANAGE_SPACE_ACTIVITY);
        if (setLabel) {
            setAttr(application, "label", ATTR_LABEL, NodeVisitor.TYPE_STRING, label);
        }
        // Application icons are collected whether or not the label changes.
        addIconIds(application, info);

        // Only the five component types are touched; other children, such as meta-data or
        // uses-library, are left as they are.
        for (Axml.Node component : application.children) {
            String type = component.name;
            if (!"activity".equals(type) && !"activity-alias".equals(type) && !"service".equals(type)
                    && !"receiver".equals(type) && !"provider".equals(type)) {
                continue;
            }
            makeAbsolute(component, packageName, "name", ATTR_NAME);
            makeAbsolute(component, packageName, "targetActivity", ATTR_TARGET_ACTIVITY);
            makeAbsolute(component, packageName, "parentActivityName", ATTR_PARENT_ACTIVITY_NAME);
            if ("provider".equals(type)) {
                Axml.Node.Attr authorities = findAttr(component, ANDROID_NS, "authorities", ATTR_AUTHORITIES);
                // Authorities must be unique among installed apps, so they are rewritten for the
                // clone package to let the clone sit beside the original.
                if (authorities != null && authorities.value instanceof String) {
                    authorities.value = PackageNameReplacer.replaceAuthorities((String) authorities.value,
                            packageName, clonePackageName);
                }
            }
            if (isLauncherComponent(component)) {
                // A launcher component's label is only replaced when it has one of its own;
                // without one it shows the application label set above.
                if (setLabel && findAttr(component, ANDROID_NS, "label", ATTR_LABEL) != null) {
                    setAttr(component, "label", ATTR_LABEL, NodeVisitor.TYPE_STRING, label);
                }
                // Icons of launcher components are collected as well, since the launcher may show
                // those instead of the application icon.
                addIconIds(component, info);
            }
        }
        if (!permissions.isEmpty()) {
            // Walks the whole tree from the manifest element, so the declarations themselves and
            // every permission, readPermission and writePermission that uses them are renamed.
            renamePermissions(manifest, permissions);
        }

        if (settings.addReceivers != null) {
            for (String receiver : settings.addReceivers) {
                // addComponent skips a class already declared under the same element name, so
                // cloning a clone does not duplicate it.
                addComponent(application, "receiver", receiver);
            }
        }
        if (settings.addActivities != null) {
            for (String activityName : settings.addActivities) {
                addComponent(application, "activity", activityName);
            }
        }

        // LinkedHashMap keeps the insertion order, so the meta-data elements are written in this
        // order.
        Map<String, Object> metaData = new LinkedHashMap<>();
        metaData.put(ApkPaths.META_ORIGINAL_PACKAGE_NAME, original.packageName);
        // With keepAppLabel the original's label is recorded, otherwise the clone's label, batch
        // number included.
        metaData.put(META_NAME, settings.keepAppLabel ? getOriginalLabel(context, original) : label);
        metaData.put(ApkPaths.META_VERSION_CODE, originalVersionCode);
        metaData.put(META_APP_CLONER_VERSION_NAME, getOwnVersionName(context));
        metaData.put(META_CLASSES_VERSION_CODE, CLASSES_VERSION_CODE);
        metaData.put(META_RUNTIME_MODDING_OPTIONS, !settings.disableRuntimeModdingOptions);
        metaData.put(META_HIDE_FROM_CLONED_APPS, settings.hideFromClonedApps);
        metaData.put(META_IGNORE_UPDATES, settings.ignoreUpdates);
        // Existing meta-data with the same names are removed first, so re-cloning a clone leaves a
        // single entry per key.
        for (int i = application.children.size() - 1; i >= 0; i--) {
            Axml.Node node = application.children.get(i);
            if ("meta-data".equals(node.name) && metaData.containsKey(getString(node, "name", ATTR_NAME))) {
                application.children.remove(i);
            }
        }
        for (Map.Entry<String, Object> entry : metaData.entrySet()) {
            Object value = entry.getValue();
            // Boolean values become boolean attributes, Integer values int attributes, and
            // everything else a string.
            int type = value instanceof Boolean ? NodeVisitor.TYPE_INT_BOOLEAN
                    : value instanceof Integer ? NodeVisitor.TYPE_FIRST_INT : NodeVisitor.TYPE_STRING;
            Axml.Node node = (Axml.Node) application.child(null, "meta-data");
            node.attr(ANDROID_NS, "name", ATTR_NAME, NodeVisitor.TYPE_STRING, entry.getKey());
            node.attr(ANDROID_NS, "value", ATTR_VALUE, type, value);
        }

        AxmlWriter writer = new AxmlWriter();
        axml.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Adds a non-exported component with the given absolute class name unless one of that type and
     * name already exists.
     */
    private static void addComponent(Axml.Node application, String type, String className) {
        for (Axml.Node node : application.children) {
            if (type.equals(node.name) && className.equals(getString(node, "name", ATTR_NAME))) {
                return;
            }
        }
        Axml.Node node = (Axml.Node) application.child(null, type);
        node.attr(ANDROID_NS, "name", ATTR_NAME, NodeVisitor.TYPE_STRING, className);
        node.attr(ANDROID_NS, "exported", ATTR_EXPORTED, NodeVisitor.TYPE_INT_BOOLEAN, Boolean.FALSE);
    }

    /**
     * Renames permission values in android:name, permission, readPermission and writePermission
     * attributes on this node and, recursively, all its descendants; an attribute matches by
     * resource id or by android-namespace name.
     */
    private static void renamePermissions(Axml.Node node, Map<String, String> permissions) {
        for (Axml.Node.Attr attr : node.attrs) {
            boolean permissionAttr = attr.resourceId == ATTR_NAME || attr.resourceId == ATTR_PERMISSION
                    || attr.resourceId == ATTR_READ_PERMISSION || attr.resourceId == ATTR_WRITE_PERMISSION
                    || (ANDROID_NS.equals(attr.ns) && ("name".equals(attr.name) || "permission".equals(attr.name)
                    || "readPermission".equals(attr.name) || "writePermission".equals(attr.name)));
            if (permissionAttr && attr.value instanceof String && permissions.containsKey(attr.value)) {
                attr.value = permissions.get(attr.value);
            }
        }
        for (Axml.Node child : node.children) {
            renamePermissions(child, permissions);
        }
    }

    /**
     * True when any intent-filter of the component has the LAUNCHER or LEANBACK_LAUNCHER category.
     */
    private static boolean isLauncherComponent(Axml.Node component) {
        for (Axml.Node filter : component.children) {
            if ("intent-filter".equals(filter.name)) {
                for (Axml.Node node : filter.children) {
                    String name = "category".equals(node.name) ? getString(node, "name", ATTR_NAME) : null;
                    if ("android.intent.category.LAUNCHER".equals(name)
                            || "android.intent.category.LEANBACK_LAUNCHER".equals(name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void addIconIds(Axml.Node node, ManifestInfo info) {
        for (Axml.Node.Attr attr : node.attrs) {
            boolean icon = attr.resourceId == ATTR_ICON || attr.resourceId == ATTR_ROUND_ICON
                    || (ANDROID_NS.equals(attr.ns) && ("icon".equals(attr.name) || "roundIcon".equals(attr.name)));
            // Only reference values are taken, since only those can be followed in resources.arsc;
            // a literal value is ignored.
            if (icon && attr.type == NodeVisitor.TYPE_REFERENCE && attr.value instanceof Integer) {
                info.iconIds.add((Integer) attr.value);
            }
        }
    }

    private static void makeAbsolute(Axml.Node node, String packageName, String name, int resourceId) {
        Axml.Node.Attr attr = findAttr(node, ANDROID_NS, name, resourceId);
        if (attr != null && attr.value instanceof String) {
            // PackageNameReplacer.toAbsoluteClassName gets the original package as the base;
            // non-string values are left as they are.
            attr.value = PackageNameReplacer.toAbsoluteClassName((String) attr.value, packageName);
        }
    }

    @Nullable
    private static Axml.Node.Attr findAttr(Axml.Node node, @Nullable String ns, String name, int resourceId) {
        for (Axml.Node.Attr attr : node.attrs) {
            // Shrunk manifests may drop attribute names and keep only the resource ids.
            if ((resourceId != -1 && attr.resourceId == resourceId)
                    || (name.equals(attr.name) && (ns == null ? attr.ns == null : ns.equals(attr.ns)))) {
                return attr;
            }
        }
        return null;
    }

    @Nullable
    private static String getString(Axml.Node node, String name, int resourceId) {
        Axml.Node.Attr attr = findAttr(node, ANDROID_NS, name, resourceId);
        return attr != null && attr.value instanceof String ? (String) attr.value : null;
    }

    private static void setAttr(Axml.Node node, String name, int resourceId, int type, Object value) {
        Axml.Node.Attr attr = findAttr(node, ANDROID_NS, name, resourceId);
        if (attr != null) {
            // The type is set together with the value; for example a label that was a string
            // resource reference becomes a literal string.
            attr.type = type;
            attr.value = value;
        } else {
            // A new attribute is created in the android namespace with its resource id.
            node.attr(ANDROID_NS, name, resourceId, type, value);
        }
    }

    private static void removeAttr(Axml.Node node, String name, int resourceId) {
        Axml.Node.Attr attr = findAttr(node, ANDROID_NS, name, resourceId);
        if (attr != null) {
            // Only the first matching attribute is removed.
            node.attrs.remove(attr);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Launcher icon

    /**
     * The image the launcher icon gets, as the settings preview shows it: the picked image when
     * replaceLauncherIcon is set, else the preferred icon pack's icon, else none (the app's own
     * images stay, flipped when the settings say so).
     */
    @Nullable
    private Bitmap loadReplacementIcon(Context context) throws IOException {
        // If the picked image is missing or cannot be decoded, null is returned: the icon pack is
        // only tried when replaceLauncherIcon is off.
        if (cloneSettings.replaceLauncherIcon && assetProvider != null) {
            try (InputStream in = assetProvider.getInputStream(AssetProvider.AssetType.LAUNCHER_ICON)) {
                if (in != null) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        return bitmap;
                    }
                }
            }
        }
        if (!cloneSettings.replaceLauncherIcon) {
            String iconPack = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("preferred_icon_pack_package_name", null);
            if (!TextUtils.isEmpty(iconPack)) {
                // Looks the original package up in the icon pack through ApkPaths, which uses the
                // original's launch component; null when the pack has no icon for it.
                return ApkPaths.loadIconPackIcon(context, iconPack, original.packageName);
            }
        }
        return null;
    }

    /**
     * Finds the bitmap files of the icon resources through resources.arsc and returns their new
     * content by entry name. Vector and adaptive (XML) icons are left as they are.
     */
    private static Map<String, byte[]> replaceIcons(ZipFile zipFile, Set<Integer> iconIds, CloneSettings settings,
                                                    @Nullable Bitmap replacement) {
        // Returns replacement image bytes keyed by zip entry name; buildClone writes these in
        // place of the matching entries.
        Map<String, byte[]> icons = new HashMap<>();
        boolean flip = settings.flipIcon || settings.flipIconVertically;
        // Nothing to do without icon ids, or when there is neither a replacement image nor a flip.
        if (iconIds.isEmpty() || (replacement == null && !flip)) {
            return icons;
        }
        try {
            ZipEntry arscEntry = zipFile.getEntry("resources.arsc");
            if (arscEntry == null) {
                return icons;
            }
            // The table is first given classic package headers so the parser can read it.
            List<Pkg> packages = new ArscParser(toClassicPackageHeaders(readEntry(zipFile, arscEntry))).parse();
            Set<String> paths = new HashSet<>();
            // One icon id can point to several files, one per configuration such as a screen
            // density; the set drops repeated paths.
            for (int iconId : iconIds) {
                collectFilePaths(packages, iconId, paths, 0);
            }
            for (String path : paths) {
                String lower = path.toLowerCase(Locale.US);
                ZipEntry entry = zipFile.getEntry(path);
                // Nine-patch images and files that are neither PNG nor WebP, such as XML icons,
                // are skipped.
                if (entry == null || lower.endsWith(".9.png") || !(lower.endsWith(".png") || lower.endsWith(".webp"))) {
                    continue;
                }
                byte[] image = readEntry(zipFile, entry);
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                if (bitmap == null) {
                    continue;
                }
                // The size of each original file is kept, so the replacement is scaled per
                // density; for example a 48x48 file and a 144x144 file each get a scaled copy of
                // their own size.
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                if (replacement != null) {
                    bitmap = Bitmap.createScaledBitmap(replacement, width, height, true);
                }
                if (flip) {
                    Matrix matrix = new Matrix();
                    // A negative scale mirrors that axis: flipIcon mirrors left to right and
                    // flipIconVertically top to bottom, and both together turn the image by 180
                    // degrees.
                    matrix.preScale(settings.flipIcon ? -1 : 1, settings.flipIconVertically ? -1 : 1);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Android decodes by content, so PNG data is fine under a .webp name too.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                icons.put(path, out.toByteArray());
            }
        } catch (Exception e) {
            // Any failure ends the search; the images finished before it are still returned and
            // used.
            Logger.error(TAG, e);
        }
        return icons;
    }

    /** Size of a resource table package header before typeIdOffset was added to it. */
    private static final int CLASSIC_PACKAGE_HEADER_SIZE = 284;

    /**
     * Current resource tables have 288-byte package headers (with typeIdOffset), while the arsc
     * parser reads the sub-chunks right after the 284-byte header it knows. The extra header
     * bytes are cut out here, and the sizes and offsets that span them are adjusted.
     */
    static byte[] toClassicPackageHeaders(byte[] table) {
        // Resource table chunks are little-endian; the table header size is the 16-bit value at
        // offset 2.
        ByteBuffer in = ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN);
        int tableHeaderSize = in.getShort(2) & 0xffff;
        ByteArrayOutputStream out = new ByteArrayOutputStream(table.length);
        // The table header is copied as is; its total size at offset 4 is corrected at the end.
        out.write(table, 0, tableHeaderSize);
        int removed = 0;
        int position = tableHeaderSize;
        // Each chunk starts with a 16-bit type, a 16-bit header size and a 32-bit total size.
        while (position + 8 <= table.length) {
            int type = in.getShort(position) & 0xffff;
            int headerSize = in.getShort(position + 2) & 0xffff;
            int size = in.getInt(position + 4);
            // A size that is not positive or runs past the end stops the walk, and the rest is
            // copied unchanged below.
            if (size <= 0 || position + size > table.length) {
                break;
            }
            // Example: a package chunk with a 288-byte header and size 10000 loses 4 bytes; it is
            // written as a 284-byte header with size 9996, followed by its 9712 body bytes.
            if (type == 0x0200 && headerSize > CLASSIC_PACKAGE_HEADER_SIZE) {
                int cut = headerSize - CLASSIC_PACKAGE_HEADER_SIZE;
                ByteBuffer header = ByteBuffer.allocate(CLASSIC_PACKAGE_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
                header.put(table, position, CLASSIC_PACKAGE_HEADER_SIZE);
                header.putShort(2, (short) CLASSIC_PACKAGE_HEADER_SIZE);
                header.putInt(4, size - cut);
                // typeStrings and keyStrings: offsets from the package start
                for (int offset : new int[]{268, 276}) {
                    int value = header.getInt(offset);
                    // Offsets that point at or past the old header end move back by the cut;
                    // smaller values, such as 0, stay as they are.
                    if (value >= headerSize) {
                        header.putInt(offset, value - cut);
                    }
                }
                out.write(header.array(), 0, CLASSIC_PACKAGE_HEADER_SIZE);
                out.write(table, position + headerSize, size - headerSize);
                removed += cut;
            } else {
                out.write(table, position, size);
            }
            position += size;
        }
        if (position < table.length) {
            out.write(table, position, table.length - position);
        }
        byte[] result = out.toByteArray();
        // The table's total size is reduced by all the bytes cut out.
        ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).putInt(4, table.length - removed);
        return result;
    }

    /**
     * Adds to paths the file paths that a resource id resolves to in every configuration,
     * following references to at most 3 levels of nesting, which also ends any reference cycle.
     */
    private static void collectFilePaths(List<Pkg> packages, int resourceId, Set<String> paths, int depth) {
        if (depth > 3) {
            return;
        }
        // Ids are laid out as package, type and entry. Example: 0x7f020005 gives package 0x7f,
        // type 2 and entry 5.
        int packageId = resourceId >>> 24;
        int typeId = (resourceId >> 16) & 0xff;
        int entryId = resourceId & 0xffff;
        for (Pkg pkg : packages) {
            Type type = pkg.id == packageId ? pkg.types.get(typeId) : null;
            if (type == null) {
                continue;
            }
            for (pxb.android.arsc.Config config : type.configs) {
                ResEntry entry = config.resources.get(entryId);
                // Entries that are not simple values, such as styles or other bags, cannot name a
                // file and are skipped.
                if (entry == null || !(entry.value instanceof Value)) {
                    continue;
                }
                Value value = (Value) entry.value;
                // A string value is a file path inside the APK, such as
                // "res/mipmap-hdpi/ic_launcher.png"; a reference is followed one level deeper.
                if (value.type == NodeVisitor.TYPE_STRING && value.raw != null) {
                    paths.add(value.raw);
                } else if (value.type == NodeVisitor.TYPE_REFERENCE) {
                    collectFilePaths(packages, value.data, paths, depth + 1);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Zip

    /**
     * The old signature: the JAR manifest, the signature and signer files, and the source stamp.
     */
    private static boolean isSignatureEntry(String name) {
        // The source stamp certificate file is treated as part of the old signature.
        if ("stamp-cert-sha256".equals(name)) {
            return true;
        }
        // Only files directly in META-INF qualify; for example "META-INF/services/x" is kept,
        // while "META-INF/CERT.SF" is dropped.
        if (!name.startsWith("META-INF/") || name.indexOf('/', "META-INF/".length()) >= 0) {
            return false;
        }
        String upper = name.toUpperCase(Locale.US);
        return upper.equals("META-INF/MANIFEST.MF") || upper.endsWith(".SF") || upper.endsWith(".RSA")
                || upper.endsWith(".DSA") || upper.endsWith(".EC");
    }

    private static byte[] readEntry(ZipFile zipFile, ZipEntry entry) throws IOException {
        try (InputStream in = zipFile.getInputStream(entry)) {
            return IOUtils.toByteArray(in);
        }
    }

    /**
     * Copies an entry, keeping stored (uncompressed) entries stored, as resources.arsc and native
     * libraries must stay; the signer aligns them.
     */
    private static void copyEntry(ZipFile zipFile, ZipEntry entry, ZipOutputStream zos) throws IOException {
        // A fresh entry is used so that the compressed size of deflated entries is computed again.
        ZipEntry out = new ZipEntry(entry.getName());
        if (entry.getMethod() == ZipEntry.STORED) {
            // A stored entry needs its size and CRC set before putNextEntry, else ZipOutputStream
            // rejects it.
            out.setMethod(ZipEntry.STORED);
            out.setSize(entry.getSize());
            out.setCompressedSize(entry.getSize());
            out.setCrc(entry.getCrc());
        }
        // The modification time is kept when the source has one.
        if (entry.getTime() != -1) {
            out.setTime(entry.getTime());
        }
        zos.putNextEntry(out);
        try (InputStream in = zipFile.getInputStream(entry)) {
            IOUtils.copy(in, zos);
        }
        zos.closeEntry();
    }

    private static void putEntry(ZipOutputStream zos, String name, byte[] data, boolean stored) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        if (stored) {
            // Stored entries need their CRC up front, so it is computed from the whole array.
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCompressedSize(data.length);
            entry.setCrc(crc.getValue());
        }
        zos.putNextEntry(entry);
        zos.write(data);
        zos.closeEntry();
    }

    // ---------------------------------------------------------------------------------------
    // Signing

    /**
     * Signs with APK signature schemes v1 and v2: with the custom certificate of the settings
     * screen when one is set, else with the app's own key.
     */
    private static void sign(Context context, File unsignedApk, File signedApk) throws Exception {
        PrivateKey privateKey;
        List<X509Certificate> certificates = new ArrayList<>();
        KeyStoreInfo keyStoreInfo = KeyStoreManager.load(context);
        // A non-empty KeyStoreInfo means the custom keystore is used; otherwise the app's own key
        // is used.
        if (!keyStoreInfo.isEmpty()) {
            KeyStore keyStore = KeyStore.getInstance(keyStoreInfo.getStoreType().toString());
            // The keystore bytes are kept as Base64 without line breaks, and a null password
            // counts as an empty one.
            keyStore.load(new ByteArrayInputStream(Base64.decode(keyStoreInfo.getDataBase64(), Base64.NO_WRAP)),
                    toChars(keyStoreInfo.getStorePassword()));
            String alias = keyStoreInfo.getAlias();
            if (TextUtils.isEmpty(alias)) {
                // Without a configured alias, the keystore's first alias is used.
                alias = Collections.list(keyStore.aliases()).get(0);
            }
            privateKey = (PrivateKey) keyStore.getKey(alias, toChars(keyStoreInfo.getKeyPassword()));
            Certificate[] chain = keyStore.getCertificateChain(alias);
            if (privateKey == null || chain == null) {
                throw new IOException("No key named " + alias + " in the custom certificate");
            }
            for (Certificate certificate : chain) {
                certificates.add((X509Certificate) certificate);
            }
        } else {
            File keyDir = new File(context.getFilesDir(), "signing");
            // The class lock keeps two tasks from creating the key files at once.
            synchronized (CloneTask.class) {
                createOwnKeyIfMissing(context, keyDir);
            }
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(FileUtils.readFileToByteArray(new File(keyDir, "key.pk8"))));
            try (InputStream in = new FileInputStream(new File(keyDir, "cert.der"))) {
                certificates.add((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
        }

        // The signer name "CERT" becomes the base name of the v1 signature files in META-INF.
        ApkSigner.SignerConfig signerConfig = new ApkSigner.SignerConfig.Builder("CERT", privateKey, certificates).build();
        // v1 and v2 signatures are written and v3 is turned off; the unsigned APK is read and the
        // result is written to signedApk.
        new ApkSigner.Builder(Collections.singletonList(signerConfig))
                .setInputApk(unsignedApk)
                .setOutputApk(signedApk)
                .setV1SigningEnabled(true)
                .setV2SigningEnabled(true)
                .setV3SigningEnabled(false)
                .setCreatedBy("App Clones")
                .build()
                .sign();
    }

    private static char[] toChars(@Nullable String password) {
        return password != null ? password.toCharArray() : new char[0];
    }

    /**
     * Creates the app's own signing key once: an RSA key and a self-signed X.509 certificate,
     * kept as key.pk8 (PKCS#8) and cert.der in the given folder. Every clone is signed with the
     * same key, so clones can be updated in place.
     */
    private static void createOwnKeyIfMissing(Context context, File keyDir) throws Exception {
        File keyFile = new File(keyDir, "key.pk8");
        File certFile = new File(keyDir, "cert.der");
        // Both files must exist; if either is missing, both are created again.
        if (keyFile.isFile() && certFile.isFile()) {
            return;
        }
        if (!keyDir.isDirectory() && !keyDir.mkdirs()) {
            throw new IOException("Cannot create " + keyDir);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, new SecureRandom());
        KeyPair keyPair = generator.generateKeyPair();
        // The certificate's subject is CN= followed by this app's package name.
        byte[] certificate = createSelfSignedCertificate(keyPair, "CN=" + context.getPackageName());
        FileUtils.writeByteArrayToFile(certFile, certificate);
        FileUtils.writeByteArrayToFile(keyFile, keyPair.getPrivate().getEncoded());
    }

    private static final byte[] OID_SHA256_WITH_RSA = {0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7,
            0x0d, 0x01, 0x01, 0x0b};
    private static final byte[] OID_COMMON_NAME = {0x06, 0x03, 0x55, 0x04, 0x03};

    /**
     * A minimal X.509 v1 certificate in DER, signed with SHA256withRSA by its own key, valid for
     * 30 years (no certificate library is needed on the device).
     */
    private static byte[] createSelfSignedCertificate(KeyPair keyPair, String subject) throws Exception {
        // The signature algorithm sequence: the algorithm identifier followed by a DER NULL
        // parameter.
        byte[] algorithm = der(0x30, OID_SHA256_WITH_RSA, new byte[]{0x05, 0x00});
        String commonName = subject.startsWith("CN=") ? subject.substring(3) : subject;
        // The name is a SEQUENCE holding a SET that holds one SEQUENCE of the common-name
        // identifier and a UTF8String.
        byte[] name = der(0x30, der(0x31, der(0x30, OID_COMMON_NAME,
                der(0x0c, commonName.getBytes(StandardCharsets.UTF_8)))));
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Validity starts one day back, so a device clock that is slightly behind still sees the
        // certificate as valid.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date notBefore = calendar.getTime();
        calendar.add(Calendar.YEAR, 30);
        Date notAfter = calendar.getTime();
        byte[] validity = der(0x30, derTime(notBefore), derTime(notAfter));
        // A random 63-bit value plus one is always positive and non-zero; toByteArray adds a
        // leading zero byte when the top bit is set, which keeps the DER INTEGER positive.
        byte[] serial = der(0x02, new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray());
        // No version field is written, so this is a v1 certificate; the same name is both issuer
        // and subject, and getEncoded gives the public key's SubjectPublicKeyInfo.
        byte[] tbs = der(0x30, serial, algorithm, name, validity, name, keyPair.getPublic().getEncoded());

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(tbs);
        byte[] signed = signature.sign();
        // The leading zero byte of the BIT STRING is the count of unused bits.
        byte[] bitString = new byte[signed.length + 1];
        System.arraycopy(signed, 0, bitString, 1, signed.length);
        return der(0x30, tbs, algorithm, der(0x03, bitString));
    }

    private static byte[] derTime(Date date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        // Dates before 2050 use UTCTime with a two-digit year, later ones GeneralizedTime with
        // four digits, as X.509 requires; a notAfter 30 years ahead may fall on either side.
        boolean utcTime = calendar.get(Calendar.YEAR) < 2050;
        SimpleDateFormat format = new SimpleDateFormat(utcTime ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(utcTime ? 0x17 : 0x18, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Wraps the concatenated parts in a DER tag and length.
     */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.write(part, 0, part.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.size();
        // Lengths below 128 take one byte. Longer ones take 0x80 plus the byte count, then the
        // length big-endian; for example 300 becomes 0x82 0x01 0x2C.
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write((length >>> (8 * i)) & 0xff);
            }
        }
        byte[] data = content.toByteArray();
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    /**
     * The app's label. App list items carry the label in ApplicationInfo.name; a name that is
     * only the Application class (or none) is replaced by the label from the package manager.
     */
    private static String getOriginalLabel(Context context, ApplicationInfo info) {
        // A name equal to the Application class name, or a null name, falls through to the package
        // manager label, and the package name is the last fallback.
        if (info.name != null && !info.name.equals(info.className)) {
            return info.name;
        }
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        return label != null ? label.toString() : info.packageName;
    }

    private static String getOwnVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Null or an unknown package gives an empty string, so the meta-data value is never
            // null.
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The general check before cloning: the app itself, packages the configuration bans for
     * legal reasons, and versions AppIssues disallows (with their known problems) are refused,
     * each with its message. No package at all is refused silently.
     *
     * @param versionCode the version to check; null means the installed version (an app that is
     *                    not installed counts as its newest version)
     */
    public static boolean checkAllowed(MainActivity activity, String packageName, String appName,
                                       @Nullable Integer versionCode) {
        // A null activity or an empty package is refused before any dialog.
        if (activity == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        String name = TextUtils.isEmpty(appName) ? packageName : appName;
        // Cloning this app itself is refused first, then banned packages, then versions with known
        // problems, each with its own dialog.
        if (packageName.equals(activity.getPackageName())) {
            activity.showMessageDialog(activity.getString(R.string.cloning_refused_own_app), false);
            return false;
        }
        List<String> banned = Config.CURRENT.bannedLegalReasonsPackageNames;
        if (banned != null && banned.contains(packageName)) {
            activity.showMessageDialog(activity.getString(R.string.cloning_refused_legal_reasons, name), false);
            return false;
        }
        // Integer.MAX_VALUE stands for the newest version when no version is given and the package
        // is not installed.
        int version = Integer.MAX_VALUE;
        if (versionCode != null) {
            version = versionCode;
        } else {
            try {
                version = activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        AppIssues appIssues = AppIssues.getInstance(activity);
        if (appIssues.disallowCloning(packageName, version)) {
            String message = activity.getString(R.string.cloning_refused_known_problems, name);
            // The known problems, when there are any, are appended after a blank line.
            String problems = appIssues.getKnownProblemsString(packageName, version, name);
            if (!TextUtils.isEmpty(problems)) {
                message += "\n\n" + problems;
            }
            activity.showMessageDialog(message, false);
            return false;
        }
        return true;
    }
}
