package base.cloner.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.core.util.Logger;
import app.core.main.ApkPaths;

import com.ralralor.appclones.activity.MainActivity;

import helper.AppGlobals;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * A row of the master lists: an installed app or an APK file, or (HeaderItem) a section header.
 * The nested item types wrap a base item to place it in a section; they copy its fields and share
 * its ApplicationInfo, so one app can show up in several sections.
 * <p>
 * Hooks with two or three names are chained, so every override is reached: createPopupMenu calls
 * buildPopupMenu; getButtonTitle calls getButtonText, which calls getLabel.
 */
public class AppInfoHolder implements Comparable<AppInfoHolder>, View.OnClickListener {
    public static final String TAG = AppInfoHolder.class.getSimpleName();

    public String packageName;
    /** The app's info as given; getApplicationInfo(Context) adds the label. */
    public ApplicationInfo info;
    /** Null or -1 when unknown. */
    public Integer versionCode;
    public String versionName;
    public Drawable icon;
    public Integer totalClones;
    public String subtitle;
    /** Whether the APK bundles its original APK (ApkPaths.ORIGINAL_APK_ENTRY). */
    public boolean hasOriginalApk;

    /** The base item that a section item wraps; null for base items and headers. */
    @Nullable
    protected final AppInfoHolder wrapped;
    /** The title of a header; null for app items. */
    @Nullable
    private final String title;
    /** info with the app label in name, once resolved. */
    private ApplicationInfo labeledInfo;

    public AppInfoHolder(ApplicationInfo info, int versionCode, @Nullable String versionName) {
        this.wrapped = null;
        this.title = null;
        this.info = info;
        this.packageName = info.packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.hasOriginalApk = bundlesOriginalApk(info);
    }

    protected AppInfoHolder(AppInfoHolder wrapped) {
        this.wrapped = wrapped;
        this.title = null;
        this.packageName = wrapped.packageName;
        this.info = wrapped.info;
        this.versionCode = wrapped.versionCode;
        this.versionName = wrapped.versionName;
        this.icon = wrapped.icon;
        this.hasOriginalApk = wrapped.hasOriginalApk;
        this.totalClones = wrapped.totalClones;
        this.subtitle = wrapped.subtitle;
    }

    protected AppInfoHolder(String title) {
        this.wrapped = null;
        this.title = title;
    }

    /**
     * Only clones carry their original, so only they are looked into. Runs when the lists are
     * built, off the main thread.
     */
    private static boolean bundlesOriginalApk(ApplicationInfo info) {
        if (info.metaData == null || !info.metaData.containsKey(ApkPaths.META_ORIGINAL_PACKAGE_NAME)
                || info.publicSourceDir == null) {
            return false;
        }
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(info.publicSourceDir);
            return zipFile.getEntry(ApkPaths.ORIGINAL_APK_ENTRY) != null;
        } catch (IOException e) {
            Logger.error(TAG, e);
            return false;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // app info

    /**
     * The app's info with its label in {@code name}. When the stored name is missing or is the
     * Application class name, the label is looked up once (with the given context, else the
     * application's) and kept on a copy. Section items answer with their base item's info.
     */
    public ApplicationInfo getApplicationInfo(@Nullable Context context) {
        if (wrapped != null) {
            return wrapped.getApplicationInfo(context);
        }
        synchronized (this) {
            if (labeledInfo != null) {
                return labeledInfo;
            }
            if (info == null) {
                return null;
            }
            if (info.name != null && !info.name.equals(info.className)) {
                labeledInfo = info;
                return labeledInfo;
            }
            Context labelContext = context != null ? context : AppGlobals.get();
            if (labelContext == null) {
                return info;
            }
            ApplicationInfo copy = new ApplicationInfo(info);
            try {
                CharSequence label = labelContext.getPackageManager().getApplicationLabel(info);
                copy.name = label != null ? label.toString() : info.packageName;
            } catch (Exception e) {
                Logger.error(TAG, e);
                copy.name = info.packageName;
            }
            labeledInfo = copy;
            return labeledInfo;
        }
    }

    /**
     * The stored version name, else the installed one; null when neither is known.
     */
    @Nullable
    public String getVersionName(Context context) {
        if (versionName != null) {
            return versionName;
        }
        PackageInfo packageInfo = getInstalledPackageInfo(context, packageName, 0);
        return packageInfo != null ? packageInfo.versionName : null;
    }

    /**
     * "&lt;label&gt;_&lt;version name&gt;.apk" with every character that file names cannot hold
     * replaced by '_'.
     */
    public String getFileName(Context context) {
        String name = toString();
        String version = getVersionName(context);
        if (version != null && !version.isEmpty()) {
            name += "_" + version;
        }
        return name.replaceAll("[^\\p{L}\\p{N}._+-]", "_") + ".apk";
    }

    /**
     * For an APK file: whether it can be installed, that is its package is not installed or is
     * installed with another version.
     */
    public boolean canInstall(Context context) {
        if (packageName == null) {
            return false;
        }
        if (getInstalledPackageInfo(context, packageName, 0) == null) {
            return true;
        }
        return versionCode == null || versionCode != ApkPaths.getVersionCode(context, packageName);
    }

    /**
     * The backup "&lt;apk&gt;.bak" kept beside an APK file, or null when there is none.
     */
    @Nullable
    public File getBackupFile() {
        ApplicationInfo applicationInfo = getApplicationInfo(null);
        if (applicationInfo == null || applicationInfo.publicSourceDir == null) {
            return null;
        }
        File backupFile = new File(applicationInfo.publicSourceDir + ".bak");
        return backupFile.isFile() ? backupFile : null;
    }

    /**
     * Whether the app only installs together with the other APKs of its folder: an app bundle,
     * whose split APKs must be installed with the base.
     */
    public boolean isWholeFolder(Context context) {
        ApplicationInfo applicationInfo = getApplicationInfo(context);
        return applicationInfo != null && applicationInfo.splitSourceDirs != null
                && applicationInfo.splitSourceDirs.length > 0;
    }

    /**
     * For an installed clone: whether its original is installed with another version than the
     * one the clone was made from.
     */
    public boolean isUpdateAvailable(Context context) {
        ApplicationInfo applicationInfo = getApplicationInfo(context);
        if (applicationInfo == null) {
            return false;
        }
        String originalPackageName = ApkPaths.getOriginalPackageName(applicationInfo.metaData, packageName);
        if (originalPackageName == null) {
            return false;
        }
        PackageInfo original = getInstalledPackageInfo(context, originalPackageName, 0);
        if (original == null) {
            return false;
        }
        int cloneVersionCode = versionCode != null && versionCode != -1
                ? versionCode : ApkPaths.getVersionCode(context, packageName);
        return cloneVersionCode != original.versionCode;
    }

    @Nullable
    private static PackageInfo getInstalledPackageInfo(Context context, String packageName, int flags) {
        if (context == null || packageName == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // row button and popup menu

    /**
     * The text of the row's button, or null for no button. Calls getButtonText().
     */
    @Nullable
    public String getButtonTitle() {
        return getButtonText();
    }

    /**
     * Calls getLabel().
     */
    @Nullable
    public String getButtonText() {
        return getLabel();
    }

    /**
     * The button label; null (no button) unless overridden.
     */
    @Nullable
    public String getLabel() {
        return null;
    }

    public boolean isPrimaryButton() {
        return false;
    }

    /**
     * Called by the row's button. Items with a button override it; by default a click does
     * nothing.
     */
    @Override
    public void onClick(View view) {
        Logger.debug(TAG, "onClick; no action for " + this);
    }

    /**
     * The row's menu, or null for none. Calls buildPopupMenu().
     */
    @Nullable
    public PopupMenu createPopupMenu(View anchor, MainActivity activity) {
        return buildPopupMenu(anchor, activity);
    }

    /**
     * A section item shows the menu of its base item; other items have none unless overridden.
     */
    @Nullable
    public PopupMenu buildPopupMenu(View anchor, MainActivity activity) {
        return wrapped != null ? wrapped.createPopupMenu(anchor, activity) : null;
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Case-insensitive order of the labels, then of the package names.
     */
    @Override
    public int compareTo(@NonNull AppInfoHolder other) {
        int result = String.CASE_INSENSITIVE_ORDER.compare(toString(), other.toString());
        if (result == 0) {
            String p1 = packageName != null ? packageName : "";
            String p2 = other.packageName != null ? other.packageName : "";
            result = p1.compareTo(p2);
        }
        return result;
    }

    /**
     * The label (a header's title), as shown in the list and the action bar and used by the
     * search filter.
     */
    @NonNull
    @Override
    public String toString() {
        if (title != null) {
            return title;
        }
        ApplicationInfo applicationInfo = getApplicationInfo(null);
        if (applicationInfo != null && applicationInfo.name != null && !applicationInfo.name.equals(applicationInfo.className)) {
            return applicationInfo.name;
        }
        return packageName != null ? packageName : "";
    }

    // ---------------------------------------------------------------------------------------------
    // item types

    /**
     * A section header. It has no app: getApplicationInfo gives null (drawn as a header) and it
     * cannot be installed. Its button shows when hasButton() (by default isHeader()) is true.
     */
    public static class HeaderItem extends AppInfoHolder {
        public HeaderItem(String title) {
            super(title);
        }

        @Override
        public ApplicationInfo getApplicationInfo(@Nullable Context context) {
            return null;
        }

        @Override
        public boolean canInstall(Context context) {
            return false;
        }

        @Nullable
        @Override
        public File getBackupFile() {
            return null;
        }

        @Override
        public boolean isUpdateAvailable(Context context) {
            return false;
        }

        @Nullable
        @Override
        public String getButtonTitle() {
            return hasButton() ? getButtonText() : null;
        }

        /**
         * Calls isHeader().
         */
        public boolean hasButton() {
            return isHeader();
        }

        /**
         * Whether this header carries a button; false unless overridden.
         */
        public boolean isHeader() {
            return false;
        }
    }

    /** An item of the starred section. */
    public static class StarredAppItem extends AppInfoHolder {
        public StarredAppItem(AppInfoHolder wrapped) {
            super(wrapped);
        }
    }

    /** An item of the recently cloned section. */
    public static class RecentlyClonedAppItem extends AppInfoHolder {
        public RecentlyClonedAppItem(AppInfoHolder wrapped) {
            super(wrapped);
        }
    }

    /** A recently cloned item whose app is installed. */
    public static class InstalledItem extends RecentlyClonedAppItem {
        public InstalledItem(AppInfoHolder wrapped) {
            super(wrapped);
        }
    }

    /** An item of the recently installed section; timestamp orders it, newest first. */
    public static class RecentAppItem extends AppInfoHolder {
        public final long timestamp;

        public RecentAppItem(AppInfoHolder wrapped, long timestamp) {
            super(wrapped);
            this.timestamp = timestamp;
        }
    }

    /** A recent item for a file (timestamp: when the file was added). */
    public static class RecentFileItem extends RecentAppItem {
        public RecentFileItem(AppInfoHolder wrapped, long timestamp) {
            super(wrapped, timestamp);
        }
    }

    /** A recent file item. */
    public static class TimedItem extends RecentFileItem {
        public TimedItem(AppInfoHolder wrapped, long timestamp) {
            super(wrapped, timestamp);
        }
    }

    /** An item whose row offers an action through its button. */
    public static class ActionItem extends AppInfoHolder {
        public ActionItem(AppInfoHolder wrapped) {
            super(wrapped);
        }
    }

    /** An action item that updates an installed clone. */
    public static class UpdateAction extends ActionItem {
        public UpdateAction(AppInfoHolder wrapped) {
            super(wrapped);
        }
    }
}
