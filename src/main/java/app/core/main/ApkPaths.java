package app.core.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.core.util.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ralralor.appclones.CloneSettings;

import common.JsonPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.CharUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Where things are kept and how they are read: the identity of a clone (its meta-data and its
 * package name), the starred and recently cloned lists, the folders and files of the app, the clone
 * settings (as JSON, on their own or inside a clone APK) and the icon pack mapping.
 */
public final class ApkPaths {
    public static final String TAG = ApkPaths.class.getSimpleName();

    /** Folder of the app-specific entries inside a clone APK. */
    public static final String ASSET_ENTRY_PREFIX = "assets/appcloner/";
    /** The CloneSettings JSON (CloneSettings.newGson()) inside a clone APK. */
    public static final String SETTINGS_ENTRY = ASSET_ENTRY_PREFIX + "cloneSettings.json";
    /** The original APK, XZ-compressed, inside a clone APK that bundles it. */
    public static final String ORIGINAL_APK_ENTRY = ASSET_ENTRY_PREFIX + "original.apk";
    /** Suffix of the asset entries: ASSET_ENTRY_PREFIX + AssetType.name() + ASSET_ENTRY_SUFFIX. */
    public static final String ASSET_ENTRY_SUFFIX = ".asset";

    /** Manifest meta-data of a clone: the package name of the app it was cloned from. */
    public static final String META_ORIGINAL_PACKAGE_NAME = "com.ralralor.appclones.originalPackageName";
    /** Manifest meta-data of a clone (an integer): the version code of the original it was made from. */
    public static final String META_VERSION_CODE = "com.ralralor.appclones.versionCode";

    /** Preference holding the output folder the user picked for clone APKs (a path or a tree URI). */
    public static final String PREF_OUTPUT_FOLDER_URI = "cloned_apps_output_folder_uri";

    public static final String PREF_STARRED_APPS = "starred_apps";
    public static final String PREF_STARRED_OPTIONS = "starred_options";
    public static final String PREF_RECENTLY_CLONED = "recently_cloned_apps";
    /**
     * addRecentlyCloned trims the list to this length by dropping the oldest entries.
     */
    public static final int MAX_RECENTLY_CLONED = 10;

    /**
     * Digits come before letters, so a character's digit is its index: '0' is 0, 'a' is 10, 'z' is
     * 35.
     */
    private static final String DIGITS_AND_LETTERS = "0123456789abcdefghijklmnopqrstuvwxyz";
    /**
     * Only letters may start a segment, so those positions count in base 26 with 'a' as 0.
     */
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";
    /**
     * Digit positions of a derived name are collected until their combined range exceeds this
     * count of distinct int clone numbers.
     */
    private static final long CLONE_NUMBER_VALUES = 1L << 32;

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private ApkPaths() {
    }

    // ---------------------------------------------------------------------------------------------
    // clone identity

    /**
     * The package a clone was made from, read from its meta-data; an app that is not a clone is
     * its own original.
     */
    public static String getOriginalPackageName(ApplicationInfo applicationInfo) {
        String originalPackageName = getOriginalPackageName(applicationInfo.metaData, applicationInfo.packageName);
        return originalPackageName != null ? originalPackageName : applicationInfo.packageName;
    }

    /**
     * The original package named in a clone's meta-data, or null when there is none (or when it
     * names the package itself, which would make the package its own original).
     */
    @Nullable
    public static String getOriginalPackageName(@Nullable Bundle metaData, String packageName) {
        if (metaData == null) {
            return null;
        }
        String originalPackageName = metaData.getString(META_ORIGINAL_PACKAGE_NAME);
        if (TextUtils.isEmpty(originalPackageName) || originalPackageName.equals(packageName)) {
            return null;
        }
        return originalPackageName;
    }

    /**
     * The name a clone is known by in issue reports and the issues list: the package of its
     * original, or the package itself when it is not a clone.
     */
    public static String getCloneName(@Nullable Bundle metaData, String packageName) {
        String originalPackageName = getOriginalPackageName(metaData, packageName);
        return originalPackageName != null ? originalPackageName : packageName;
    }

    /**
     * The version of the original an installed clone was made from (its versionCode meta-data),
     * else the clone's own version code; -1 when the package is not installed.
     */
    public static int getVersionCode(Context context, String clonePackageName) {
        try {
            // GET_META_DATA is needed here, because without it applicationInfo.metaData stays null
            // and only the clone's own version code would come back.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(clonePackageName, PackageManager.GET_META_DATA);
            Bundle metaData = packageInfo.applicationInfo != null ? packageInfo.applicationInfo.metaData : null;
            if (metaData != null) {
                // -1 also marks an absent value, so a clone whose stored version code is -1 falls
                // back to its own version code.
                int versionCode = metaData.getInt(META_VERSION_CODE, -1);
                if (versionCode != -1) {
                    return versionCode;
                }
            }
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * The package name of the clone that these settings make from packageName: the custom package
     * name when one is set, else a name derived from the original name and the clone number (see
     * {@link #deriveClonePackageName(String, int)}).
     *
     * @throws IllegalArgumentException when the custom name is not a valid package name of the
     *                                  original's length
     */
    @NonNull
    public static String getClonePackageName(Context context, String packageName, CloneSettings cloneSettings) {
        // The original is checked first, because both the length rule and the derivation rely on a
        // valid name.
        if (!isValidPackageName(packageName)) {
            throw new IllegalArgumentException("Invalid package name: " + packageName);
        }
        String customPackageName = cloneSettings.customPackageName;
        if (!TextUtils.isEmpty(customPackageName)) {
            // Same length as the original: "com.example.app" accepts "com.example.two" but not
            // "com.example.clone".
            if (customPackageName.length() != packageName.length()) {
                throw new IllegalArgumentException("The custom package name " + customPackageName
                        + " must have the length of " + packageName);
            }
            if (!isValidPackageName(customPackageName)) {
                throw new IllegalArgumentException("Invalid custom package name: " + customPackageName);
            }
            return customPackageName;
        }
        // Without a custom name, the result depends only on the original name and cloneNumber, so
        // the same settings always give the same package.
        return deriveClonePackageName(packageName, cloneSettings.cloneNumber);
    }

    /**
     * Derives a clone package name of the same length as the original. The characters at the end
     * of the name (dots excepted) are read as a number in a mixed radix: 36 symbols (digits and
     * lower-case letters) per position, 26 (letters only) where a segment starts, so every result
     * stays a valid package name. The clone gets that number plus one plus the clone number (taken
     * as unsigned). Enough positions are used to tell every int apart, as far as the name is long
     * enough (7 letters or digits suffice); only the characters whose digit changes are replaced.
     * So clone 1 of "com.example.app" is "com.example.apr", clone 2 "com.example.aps", and no
     * clone number gives back the original.
     */
    @NonNull
    static String deriveClonePackageName(String packageName, int cloneNumber) {
        // Positions are gathered from the end, least significant first. Dots are skipped and stay
        // in place, so every segment keeps its length.
        char[] chars = packageName.toCharArray();
        List<Integer> positions = new ArrayList<>();
        long capacity = 1;
        // Stops once capacity exceeds 2^32, or at the start of a name too short to reach that
        // range. For "com.example.app", positions 14, 13, 12, 10, 9, 8 and 7 give 36*36*26*36^4 =
        // 56,596,340,736.
        for (int i = chars.length - 1; i >= 0 && capacity <= CLONE_NUMBER_VALUES; i--) {
            if (chars[i] == '.') {
                continue;
            }
            positions.add(i);
            capacity *= alphabetAt(chars, i).length();
        }

        long value = 0;
        long weight = 1;
        for (int position : positions) {
            String alphabet = alphabetAt(chars, position);
            // Upper-case letters read as their lower-case digit. A character outside the alphabet
            // ('_') gives -1 and counts as 0.
            int digit = alphabet.indexOf(Character.toLowerCase(chars[position]));
            value += Math.max(digit, 0) * weight;
            weight *= alphabet.length();
        }

        // The mask reads cloneNumber as unsigned, so -1 adds 4294967295 instead of subtracting.
        // The offset is then 1..2^32, which is never a multiple of a capacity above 2^32. For
        // "com.example.app", clone 1 turns 'p' (digit 25) into 25 + 2 = 27, which is 'r'.
        long cloneValue = (value + 1 + (cloneNumber & 0xFFFFFFFFL)) % capacity;
        for (int position : positions) {
            String alphabet = alphabetAt(chars, position);
            // Digits are written back from the least significant position, and a carry changes the
            // next one too. Clone 0 of "com.example.apz" turns 'z' (35 + 1 = 36) into '0' and
            // carries into 'p', giving "com.example.aq0".
            int digit = (int) (cloneValue % alphabet.length());
            cloneValue /= alphabet.length();
            // characters whose digit is unchanged are kept as they were (upper case, '_')
            if (digit != Math.max(alphabet.indexOf(Character.toLowerCase(chars[position])), 0)) {
                // Written characters are lower case from the alphabet of their position, so a
                // segment start only ever gets a letter.
                chars[position] = alphabet.charAt(digit);
            }
        }
        return new String(chars);
    }

    private static String alphabetAt(char[] chars, int position) {
        // Index 0 and any character after a dot start a segment, where a digit would make the
        // package name invalid.
        boolean segmentStart = position == 0 || chars[position - 1] == '.';
        return segmentStart ? LETTERS : DIGITS_AND_LETTERS;
    }

    /**
     * At least two dot-separated segments, each starting with a letter and made of letters,
     * digits and underscores.
     */
    public static boolean isValidPackageName(@Nullable String packageName) {
        if (packageName == null) {
            return false;
        }
        // The -1 limit keeps trailing empty strings, so "a.b." and "a..b" yield an empty segment
        // and are rejected. Upper-case ASCII letters are accepted.
        String[] segments = packageName.split("\\.", -1);
        if (segments.length < 2) {
            return false;
        }
        for (String segment : segments) {
            if (segment.isEmpty() || !CharUtils.isAsciiAlpha(segment.charAt(0))) {
                return false;
            }
            for (int i = 1; i < segment.length(); i++) {
                char c = segment.charAt(i);
                if (!CharUtils.isAsciiAlpha(c) && !(c >= '0' && c <= '9') && c != '_') {
                    return false;
                }
            }
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // starred and recently cloned

    /**
     * The starred package names, as a mutable copy.
     */
    @NonNull
    public static Set<String> getStarredApps(SharedPreferences preferences) {
        // SharedPreferences does not allow the returned set to be modified, so callers get a copy
        // they can change.
        return new HashSet<>(preferences.getStringSet(PREF_STARRED_APPS, Collections.<String>emptySet()));
    }

    public static void setStarredApps(JsonPreferences preferences, Set<String> packageNames) {
        // The set is copied so later changes by the caller do not reach the value handed to the
        // editor.
        preferences.preferences.edit().putStringSet(PREF_STARRED_APPS, new HashSet<>(packageNames)).apply();
    }

    /**
     * The names (Option.getName()) of the starred options, as a mutable copy.
     */
    @NonNull
    public static Set<String> getStarredOptions(JsonPreferences preferences) {
        return new HashSet<>(preferences.preferences.getStringSet(PREF_STARRED_OPTIONS, Collections.<String>emptySet()));
    }

    /**
     * The original package names cloned last, most recent first. An unreadable list counts as
     * empty.
     */
    @NonNull
    public static List<String> getRecent(SharedPreferences preferences) {
        String json = preferences.getString(PREF_RECENTLY_CLONED, null);
        if (json != null) {
            try {
                // Gson gives null for an empty string and builds an ArrayList for a List, which
                // addRecentlyCloned changes in place.
                List<String> packageNames = new Gson().fromJson(json, new TypeToken<List<String>>() {}.getType());
                if (packageNames != null) {
                    return packageNames;
                }
            } catch (JsonParseException e) {
                Logger.error(TAG, e);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Puts the package at the head of the recently cloned list, which keeps the last
     * MAX_RECENTLY_CLONED packages. The clone task calls this with the original package name.
     */
    public static synchronized void addRecentlyCloned(SharedPreferences preferences, String originalPackageName) {
        // Read, change and write run under the class lock, which the icon pack mapping uses too.
        // apply updates the in-memory value at once, so calls in a row see each other's entries.
        List<String> packageNames = getRecent(preferences);
        // Removing first moves an existing entry to the head instead of duplicating it: [a, b, c]
        // plus b gives [b, a, c].
        packageNames.remove(originalPackageName);
        packageNames.add(0, originalPackageName);
        // Only entries beyond MAX_RECENTLY_CLONED are dropped, so eleven entries become ten.
        while (packageNames.size() > MAX_RECENTLY_CLONED) {
            packageNames.remove(packageNames.size() - 1);
        }
        preferences.edit().putString(PREF_RECENTLY_CLONED, new Gson().toJson(packageNames)).apply();
    }

    public static void clearRecentlyCloned(SharedPreferences preferences) {
        preferences.edit().remove(PREF_RECENTLY_CLONED).apply();
    }

    // ---------------------------------------------------------------------------------------------
    // folders and files

    /**
     * The folder of the original APK files (the Original APKs tab); created when missing.
     */
    @NonNull
    public static File getApksDir(Context context) {
        File dir = new File(context.getFilesDir(), "apks");
        // A failure to create the folder is only logged. The path is returned anyway, and file
        // operations in it fail later.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.warn(TAG, "getApksDir; cannot create " + dir);
        }
        return dir;
    }

    /**
     * The default folder of the clone APKs: the clone task writes there unless the user picked an
     * output folder (PREF_OUTPUT_FOLDER_URI), and the Cloned APKs tab lists its APK files.
     */
    @NonNull
    public static File getClonedApksDir(Context context) {
        // Clone APKs sit directly in the files folder, beside the apks and signing subfolders, so
        // readers of this folder also see other files.
        return context.getFilesDir();
    }

    /**
     * The external data folder of a package (Android/data/&lt;package&gt; on the shared storage).
     */
    @NonNull
    public static File getDataDir(String packageName) {
        return new File(new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data"), packageName);
    }

    /**
     * The folder of the expansion (OBB) files of all apps.
     */
    @NonNull
    public static File getExpansionFilesDir() {
        return new File(new File(Environment.getExternalStorageDirectory(), "Android"), "obb");
    }

    /**
     * Total size in bytes of a package's expansion files; 0 when it has none.
     */
    public static long getExpansionFilesSize(String packageName) {
        // A null package has no expansion files.
        if (packageName == null) {
            return 0;
        }
        File dir = new File(getExpansionFilesDir(), packageName);
        if (!dir.isDirectory()) {
            return 0;
        }
        try {
            // Any failure while measuring is logged and counted as size 0.
            return FileUtils.sizeOfDirectory(dir);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return 0;
        }
    }

    /**
     * The native library entries ("lib/&lt;abi&gt;/&lt;name&gt;.so") of an APK, sorted; empty
     * when it has none or cannot be read.
     */
    @NonNull
    public static Collection<String> getNativeLibraries(@Nullable String apkFilePath) {
        // A TreeSet keeps the names sorted and unique. The empty set is also the result for a null
        // path or a read error.
        Set<String> libraries = new TreeSet<>();
        if (apkFilePath == null) {
            return libraries;
        }
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(apkFilePath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Only files under lib/ ending in .so count; directory entries are skipped.
                if (!entry.isDirectory() && name.startsWith("lib/") && name.endsWith(".so")) {
                    libraries.add(name);
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, e);
        } finally {
            // zipFile stays null when opening fails, and closeQuietly accepts null.
            IOUtils.closeQuietly(zipFile);
        }
        return libraries;
    }

    /**
     * The properties file kept beside an original APK file: the same path with the extension
     * ".properties". It holds "applicationLabel".
     */
    @NonNull
    public static File getPropertiesFile(File apkFile) {
        // Only the last extension is replaced: /x/foo.bar.apk gives /x/foo.bar.properties.
        return new File(apkFile.getParentFile(), FilenameUtils.getBaseName(apkFile.getName()) + ".properties");
    }

    /**
     * Reads a properties file written with Properties.store(OutputStream, ...).
     */
    @NonNull
    public static Properties readProperties(File file) throws IOException {
        Properties properties = new Properties();
        InputStream is = new FileInputStream(file);
        try {
            // load(InputStream) reads ISO 8859-1 with escapes, the form that store(OutputStream,
            // ...) writes.
            properties.load(is);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return properties;
    }

    // ---------------------------------------------------------------------------------------------
    // clone settings

    /**
     * The settings embedded in a clone APK file, or null when it carries none.
     */
    @Nullable
    public static CloneSettings readCloneSettings(Context context, File apkFile) throws IOException {
        ZipFile zipFile = new ZipFile(apkFile);
        try {
            // A clone APK without the settings entry gives null rather than an error.
            ZipEntry entry = zipFile.getEntry(SETTINGS_ENTRY);
            if (entry == null) {
                return null;
            }
            InputStream is = zipFile.getInputStream(entry);
            try {
                return parse(is);
            } catch (JsonParseException e) {
                throw new IOException("Invalid clone settings in " + apkFile, e);
            } finally {
                IOUtils.closeQuietly(is);
            }
        } finally {
            // The zip is closed on every path, including after a parse failure or the early null
            // return.
            zipFile.close();
        }
    }

    /**
     * The settings embedded in a clone APK given as a stream, or null when it carries none. The
     * caller closes the stream.
     *
     * @throws IllegalStateException when the stream cannot be read as an APK or its settings are
     *                               not valid
     */
    @Nullable
    public static CloneSettings readCloneSettingsFromApk(InputStream apkStream) {
        try {
            // zis is not closed, because that would close the caller's stream. Reading inside an
            // entry ends at that entry's end, so parse sees only the settings bytes.
            ZipInputStream zis = new ZipInputStream(apkStream);
            ZipEntry entry;
            // Entries are read in order, and the first one named SETTINGS_ENTRY wins. An empty
            // entry also gives null.
            while ((entry = zis.getNextEntry()) != null) {
                if (SETTINGS_ENTRY.equals(entry.getName())) {
                    return parse(zis);
                }
            }
            return null;
        } catch (IOException | JsonParseException e) {
            throw new IllegalStateException("Cannot read the clone settings of the APK", e);
        }
    }

    /**
     * Reads a settings file (as saved by {@link #writeSettingsFile(CloneSettings, OutputStream)}).
     * The caller closes the stream.
     */
    @NonNull
    public static CloneSettings readSettingsFile(InputStream inputStream) throws IOException {
        try {
            CloneSettings cloneSettings = parse(inputStream);
            // An empty file parses to null and is refused here, so the result is never null.
            if (cloneSettings == null) {
                throw new IOException("Empty settings file");
            }
            return cloneSettings;
        } catch (JsonParseException e) {
            throw new IOException("Invalid settings file", e);
        }
    }

    /**
     * Writes a settings file. The caller closes the stream.
     */
    public static void writeSettingsFile(CloneSettings cloneSettings, OutputStream outputStream) throws IOException {
        writeCloneSettings(cloneSettings, outputStream);
    }

    /**
     * Reads settings stored as JSON. The caller closes the stream.
     *
     * @throws JsonParseException when the stream is empty, unreadable or not valid settings
     */
    @NonNull
    public static CloneSettings readCloneSettings(InputStream inputStream) {
        CloneSettings cloneSettings = parse(inputStream);
        if (cloneSettings == null) {
            // An empty stream gives null from Gson, which becomes a JsonParseException too.
            throw new JsonParseException("No clone settings");
        }
        return cloneSettings;
    }

    /**
     * Writes settings as JSON (CloneSettings.newGson(), UTF-8). The caller closes the stream.
     */
    public static void writeCloneSettings(CloneSettings cloneSettings, OutputStream outputStream) throws IOException {
        // The writer is flushed but never closed, so the caller's stream stays open. Without the
        // flush, the buffered JSON would not reach it.
        Writer writer = new OutputStreamWriter(outputStream, UTF_8);
        try {
            CloneSettings.newGson().toJson(cloneSettings, CloneSettings.class, writer);
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
        writer.flush();
    }

    /**
     * Reads one CloneSettings with the same Gson and charset the writers use, and returns null on
     * empty input. The reader is left open, so the stream stays with the caller.
     */
    @Nullable
    private static CloneSettings parse(InputStream inputStream) {
        Reader reader = new InputStreamReader(inputStream, UTF_8);
        return CloneSettings.newGson().fromJson(reader, CloneSettings.class);
    }

    // ---------------------------------------------------------------------------------------------
    // icon packs

    private static String sIconPackPackageName;
    /** Component ("package/class") to drawable name, from the icon pack's appfilter. */
    private static Map<String, String> sIconPackMapping;

    /**
     * Reads the icon pack's appfilter mapping on a worker thread, so the first icon is quick.
     */
    public static void loadIconPack(Context context, final String iconPackPackageName) {
        // The application context goes to the thread so it does not hold on to an activity.
        final Context appContext = context.getApplicationContext();
        new Thread("Icon pack loader") {
            @Override
            public void run() {
                getIconPackMapping(appContext, iconPackPackageName);
            }
        }.start();
    }

    /**
     * Makes iconPackPackageName the icon pack in use, dropping the mapping of the previous one.
     */
    public static void setIconPack(Context context, String iconPackPackageName) {
        // The cache is keyed by pack name as well, so a late load of the previous pack is never
        // served for the new one.
        synchronized (ApkPaths.class) {
            sIconPackPackageName = null;
            sIconPackMapping = null;
        }
        loadIconPack(context, iconPackPackageName);
    }

    /**
     * The icon that the icon pack has for the app packageName, or null when the pack has none or
     * it cannot be loaded.
     */
    @Nullable
    public static Bitmap loadIconPackIcon(Context context, String iconPackPackageName, String packageName) {
        try {
            Map<String, String> mapping = getIconPackMapping(context, iconPackPackageName);
            String drawableName = findDrawableName(context, mapping, packageName);
            if (drawableName == null) {
                return null;
            }
            Resources resources = context.getPackageManager().getResourcesForApplication(iconPackPackageName);
            // getIdentifier returns 0 for an unknown name; drawable is tried first, then mipmap.
            int id = resources.getIdentifier(drawableName, "drawable", iconPackPackageName);
            if (id == 0) {
                id = resources.getIdentifier(drawableName, "mipmap", iconPackPackageName);
            }
            if (id == 0) {
                return null;
            }
            return toBitmap(resources.getDrawable(id));
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        }
    }

    /**
     * One mapping is cached, for the last pack asked for. Being synchronized, the loader thread
     * and icon requests read the appfilter only once. A failed read is cached as an empty mapping
     * and is not retried until setIconPack or another pack.
     */
    @NonNull
    private static synchronized Map<String, String> getIconPackMapping(Context context, String iconPackPackageName) {
        if (sIconPackMapping != null && TextUtils.equals(iconPackPackageName, sIconPackPackageName)) {
            return sIconPackMapping;
        }
        Map<String, String> mapping = new HashMap<>();
        try {
            readAppFilter(context, iconPackPackageName, mapping);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        sIconPackPackageName = iconPackPackageName;
        sIconPackMapping = mapping;
        return mapping;
    }

    /**
     * Reads the pack's appfilter (res/xml/appfilter, else assets/appfilter.xml): its
     * {@code <item component="ComponentInfo{package/class}" drawable="name"/>} entries.
     */
    private static void readAppFilter(Context context, String iconPackPackageName, Map<String, String> mapping)
            throws Exception {
        Resources resources = context.getPackageManager().getResourcesForApplication(iconPackPackageName);
        int xmlId = resources.getIdentifier("appfilter", "xml", iconPackPackageName);
        XmlPullParser parser;
        InputStream assetStream = null;
        if (xmlId != 0) {
            // A compiled res/xml resource is preferred; the asset is plain XML parsed as UTF-8.
            // When neither exists, open throws and the caller logs it.
            parser = resources.getXml(xmlId);
        } else {
            assetStream = resources.getAssets().open("appfilter.xml");
            parser = Xml.newPullParser();
            parser.setInput(assetStream, "UTF-8");
        }
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only <item> start tags matter; every other event is skipped.
                if (event != XmlPullParser.START_TAG || !"item".equals(parser.getName())) {
                    continue;
                }
                String component = parser.getAttributeValue(null, "component");
                String drawable = parser.getAttributeValue(null, "drawable");
                if (component == null || TextUtils.isEmpty(drawable)) {
                    continue;
                }
                // "ComponentInfo{com.a/com.a.Main}" gives the key "com.a/com.a.Main". Values
                // without braces are skipped.
                int start = component.indexOf('{');
                int end = component.lastIndexOf('}');
                if (start >= 0 && end > start) {
                    // A later item for the same component replaces the earlier one.
                    mapping.put(component.substring(start + 1, end), drawable);
                }
            }
        } finally {
            IOUtils.closeQuietly(assetStream);
        }
    }

    @Nullable
    private static String findDrawableName(Context context, Map<String, String> mapping, String packageName) {
        // The launch activity is looked up by its full class name, then by its short form: for
        // com.a/com.a.Main, that is com.a/.Main.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        ComponentName component = launchIntent != null ? launchIntent.getComponent() : null;
        if (component != null) {
            String drawableName = mapping.get(component.getPackageName() + "/" + component.getClassName());
            if (drawableName == null) {
                drawableName = mapping.get(component.getPackageName() + "/" + component.getShortClassName());
            }
            if (drawableName != null) {
                return drawableName;
            }
        }
        // Fallback: any entry of the package. HashMap order is unspecified, so when several of its
        // components are mapped, which drawable comes back is arbitrary.
        String prefix = packageName + "/";
        for (Map.Entry<String, String> entry : mapping.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * A BitmapDrawable's own bitmap is returned as it is, not copied. Other drawables are drawn
     * into a new ARGB_8888 bitmap.
     */
    @NonNull
    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1 and are drawn at 192 x 192.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 192;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 192;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
