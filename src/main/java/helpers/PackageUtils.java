/*
 * Answers package questions through a few core look-ups. getOwnPackageInfo feeds this app's
 * version methods. getApplicationInfo, fetched with meta-data, feeds the installed check and the
 * meta-data, label and APK-file methods. Version codes from both paths go through versionCodeOf,
 * so the platform split is handled in one place. Icons come either from an APK archive through
 * loadApkIcon or from a caller-supplied IconLoader in the app chooser, and both are turned into
 * square bitmaps by scaleIcon. Failures mostly become null, -1 or 0; getApkFile and checkState
 * throw instead.
 */
package helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.base.core.util.Logger;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Package manager look-ups: this app's own version, installed packages, APK files and icons.
 * Look-ups of a package that is not installed give null (or -1 for version codes) instead of an
 * exception.
 */
public final class PackageUtils {
    private static final String TAG = PackageUtils.class.getSimpleName();

    private PackageUtils() {
    }

    /**
     * From API 28 the version code is a long, and the cast keeps only its low 32 bits, which hold
     * the plain versionCode part. Older platforms read the deprecated int field directly, which is
     * why the warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    private static int versionCodeOf(PackageInfo packageInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return (int) packageInfo.getLongVersionCode();
        }
        return packageInfo.versionCode;
    }

    // ---- this app

    public static PackageInfo getOwnPackageInfo(Context context) {
        // Flags 0 asks for no extra sections. Any failure is passed to Logger.error and becomes
        // null, which getVersionCode and getVersionName turn into 0 and null.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo packageInfo = getOwnPackageInfo(context);
        return packageInfo != null ? versionCodeOf(packageInfo) : 0;
    }

    public static String getVersionName(Context context) {
        PackageInfo packageInfo = getOwnPackageInfo(context);
        return packageInfo != null ? packageInfo.versionName : null;
    }

    // ---- installed packages

    /**
     * @return the installed version code, or -1 when the package is not installed
     */
    public static int getVersionCode(Context context, String packageName) {
        // Unlike the own-app getVersionCode, which gives 0 on failure, a missing package here
        // gives -1 and nothing is logged.
        try {
            return versionCodeOf(context.getPackageManager().getPackageInfo(packageName, 0));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Goes through getApplicationInfo, so a null context or package name also counts as not
     * installed.
     */
    public static boolean isInstalled(Context context, String packageName) {
        return getApplicationInfo(context, packageName) != null;
    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launcher activity; exceptions
     * are passed to Logger.error and also give null.
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
        try {
            return context.getPackageManager().getLaunchIntentForPackage(packageName);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        }
    }

    /**
     * @return the application info with its meta-data, or null when not installed
     */
    public static ApplicationInfo getApplicationInfo(Context context, String packageName) {
        // Null arguments give null before the package manager is touched.
        if (context == null || packageName == null) {
            return null;
        }
        try {
            // GET_META_DATA fills metaData, which getMetaData reads; without this flag that field
            // would stay null.
            return context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is the expected case and is not logged; only other exceptions
            // reach Logger.error.
            return null;
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        }
    }

    /**
     * Gives null both when the package is missing and when it declares no meta-data.
     */
    public static Bundle getMetaData(Context context, String packageName) {
        ApplicationInfo applicationInfo = getApplicationInfo(context, packageName);
        return applicationInfo != null ? applicationInfo.metaData : null;
    }

    /**
     * @return the app's label, or null when not installed
     */
    public static String getAppLabel(Context context, String packageName) {
        ApplicationInfo applicationInfo = getApplicationInfo(context, packageName);
        if (applicationInfo == null) {
            return null;
        }
        // A null label from the package manager also maps to null rather than to the text "null".
        CharSequence label = context.getPackageManager().getApplicationLabel(applicationInfo);
        return label != null ? label.toString() : null;
    }

    /**
     * Delegates to getAppLabel, so its results and null cases are identical.
     */
    public static String getApplicationLabel(Context context, String packageName) {
        return getAppLabel(context, packageName);
    }

    /**
     * Delegates to getAppLabel as well, with the same null cases.
     */
    public static String getLabel(Context context, String packageName) {
        return getAppLabel(context, packageName);
    }

    /**
     * The base APK of an installed package.
     *
     * @throws IllegalStateException when the package is not installed
     */
    public static File getApkFile(Context context, String packageName) {
        // Throws instead of returning null, so callers get a non-null file or an exception. A null
        // context or package name also ends here through getApplicationInfo.
        ApplicationInfo applicationInfo = getApplicationInfo(context, packageName);
        if (applicationInfo == null || applicationInfo.sourceDir == null) {
            throw new IllegalStateException("Package not installed: " + packageName);
        }
        return new File(applicationInfo.sourceDir);
    }

    /**
     * Resolves to the same base APK as getApkFile and throws the same exception for a missing
     * package.
     */
    public static File getClonedApkFile(Context context, String packageName) {
        return getApkFile(context, packageName);
    }

    /**
     * True when the package has no readable APK file (for example a stub of a system app whose
     * APK was removed).
     */
    public static boolean isInstalledWithoutApk(ApplicationInfo applicationInfo) {
        // Checks publicSourceDir, not sourceDir. applicationInfo must be non-null, because it is
        // dereferenced directly.
        String apkPath = applicationInfo.publicSourceDir;
        return apkPath == null || !new File(apkPath).exists();
    }

    /**
     * Apps installed from an app bundle consist of a base APK plus split APKs.
     */
    public static boolean isAppBundle(ApplicationInfo applicationInfo) {
        // Null info and an empty split array both count as not a bundle.
        return applicationInfo != null && applicationInfo.splitSourceDirs != null
                && applicationInfo.splitSourceDirs.length > 0;
    }

    /**
     * Icons and views are handled on the main thread only.
     *
     * @throws IllegalStateException when called from another thread
     */
    public static void checkState() {
        // Compares loopers by identity. A thread with no looper gets null from myLooper and so
        // fails the check too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the main thread");
        }
    }

    // ---- icons

    /**
     * The icon of an APK file, scaled to sizePx; null when the file cannot be read.
     */
    public static Drawable loadApkIcon(Context context, File apk, int sizePx) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String path = apk.getAbsolutePath();
            // Flags 0 parses only the basic manifest data; a null result means the file could not
            // be parsed as an APK.
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, 0);
            if (packageInfo == null || packageInfo.applicationInfo == null) {
                return null;
            }
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            // Resources are read from the archive only when these paths point at it.
            applicationInfo.sourceDir = path;
            applicationInfo.publicSourceDir = path;
            return scaleIcon(context, applicationInfo.loadIcon(packageManager), sizePx);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        }
    }

    /**
     * A drawable of exactly sizePx × sizePx showing the icon; null stays null.
     */
    public static Drawable scaleIcon(Context context, Drawable icon, int sizePx) {
        // A size of zero or less means no scaling, and a null icon is returned as null.
        if (icon == null || sizePx <= 0) {
            return icon;
        }
        if (icon instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
            // Fast path: for sizePx 96, a 96 × 96 px bitmap whose intrinsic width is also 96 is
            // returned as it is. A 192 px bitmap, or one whose density makes its intrinsic width
            // differ, is redrawn below.
            if (bitmap != null && bitmap.getWidth() == sizePx && bitmap.getHeight() == sizePx
                    && icon.getIntrinsicWidth() == sizePx) {
                return icon;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Draws a fresh mutated copy when the icon can supply one, so the setBounds below leaves
        // the caller's drawable unchanged; otherwise the icon itself is resized.
        Drawable drawable = icon.getConstantState() != null ? icon.getConstantState().newDrawable().mutate() : icon;
        drawable.setBounds(0, 0, sizePx, sizePx);
        drawable.draw(canvas);
        // Wrapping the bitmap with the context's resources gives it that display's density. The
        // explicit bounds let it draw at sizePx with no further layout.
        BitmapDrawable scaled = new BitmapDrawable(context.getResources(), bitmap);
        scaled.setBounds(0, 0, sizePx, sizePx);
        return scaled;
    }

    // ---- app chooser

    /**
     * Builds the parts of a list dialog for picking one of the given apps: the labels, sorted, a
     * click listener reporting the chosen package, and a show listener that adds the icons, each
     * loaded when its row is first shown.
     */
    public static AppChooser createAppChooser(Activity activity, List<ApplicationInfo> applications,
                                              AppChooser.OnAppChosen onChosen, AppChooser.IconLoader iconLoader) {
        // Each entry pairs the shown label (the package name when loadLabel yields null) with the
        // package name, so both stay together through the sort.
        final PackageManager packageManager = activity.getPackageManager();
        final List<String[]> entries = new ArrayList<>();
        for (ApplicationInfo applicationInfo : applications) {
            CharSequence label = applicationInfo.loadLabel(packageManager);
            entries.add(new String[] {label != null ? label.toString() : applicationInfo.packageName,
                    applicationInfo.packageName});
        }
        // Collator orders labels by the default locale's rules instead of raw char codes.
        final Collator collator = Collator.getInstance();
        Collections.sort(entries, (a, b) -> collator.compare(a[0], b[0]));

        final AppChooser chooser = new AppChooser();
        // items and packageNames are parallel arrays in sorted order, so row i of the dialog list
        // maps to packageNames[i].
        chooser.items = new CharSequence[entries.size()];
        final String[] packageNames = new String[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            chooser.items[i] = entries.get(i)[0];
            packageNames[i] = entries.get(i)[1];
        }
        chooser.onClickListener = (dialog, which) -> {
            // Indices outside the rows, such as negative ones, are ignored and report nothing.
            if (which >= 0 && which < packageNames.length) {
                onChosen.onAppChosen(packageNames[which]);
            }
        };
        // Runs once the dialog is showing and its list view exists, and swaps the text-only list
        // for an adapter that adds icons. Any failure here leaves the plain list in place and is
        // passed to Logger.error.
        chooser.onShowListener = dialog -> {
            try {
                ListView listView = getListView(dialog);
                if (listView == null || iconLoader == null) {
                    return;
                }
                // Sizes are converted from dp: at density 2.0 the icons are 64 px and the gap to
                // the label is 32 px.
                final int iconSize = Math.round(32 * activity.getResources().getDisplayMetrics().density);
                final int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
                // Per-dialog cache keyed by package name. It also stores null results (containsKey
                // is checked, not get), so a failing loader is not called again each time a row is
                // redrawn.
                final Map<String, Drawable> icons = new HashMap<>();
                // Uses the platform's select_dialog_item row and its text1 TextView, so rows look
                // like the dialog's own and the icon can be set on that view.
                listView.setAdapter(new ArrayAdapter<CharSequence>(activity,
                        android.R.layout.select_dialog_item, android.R.id.text1, chooser.items) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView textView = view.findViewById(android.R.id.text1);
                        String packageName = packageNames[position];
                        Drawable icon;
                        if (icons.containsKey(packageName)) {
                            icon = icons.get(packageName);
                        } else {
                            try {
                                // Icons load lazily, only for rows being drawn. An exception from
                                // the loader gives a row without an icon instead of breaking the
                                // list.
                                icon = scaleIcon(activity, iconLoader.loadIcon(packageManager, packageName), iconSize);
                            } catch (Exception e) {
                                Logger.error(TAG, e);
                                icon = null;
                            }
                            icons.put(packageName, icon);
                        }
                        // Setting the drawable on every call, even when it is null, clears the
                        // icon left on a recycled row. The relative start slot places the icon on
                        // the right in right-to-left layouts.
                        if (textView != null) {
                            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
                            textView.setCompoundDrawablePadding(padding);
                        }
                        return view;
                    }
                });
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        };
        return chooser;
    }

    /**
     * Tries the AndroidX AlertDialog, then the framework AlertDialog, then a plain Dialog's
     * android.R.id.list view. Any other type gives null, and the show listener then leaves the
     * list alone.
     */
    private static ListView getListView(DialogInterface dialog) {
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            return ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        }
        if (dialog instanceof android.app.AlertDialog) {
            return ((android.app.AlertDialog) dialog).getListView();
        }
        if (dialog instanceof Dialog) {
            return ((Dialog) dialog).findViewById(android.R.id.list);
        }
        return null;
    }

    /**
     * What a list dialog needs to offer a choice of apps (see createAppChooser).
     */
    public static class AppChooser {
        /**
         * Labels in collation order; entry i belongs to the package that onClickListener reports
         * for row i.
         */
        public CharSequence[] items;
        public DialogInterface.OnClickListener onClickListener;
        public DialogInterface.OnShowListener onShowListener;

        public interface OnAppChosen {
            void onAppChosen(String packageName);
        }

        /**
         * Called from the adapter's getView while rows are drawn. It may return null or throw;
         * either way the row is shown without an icon.
         */
        public interface IconLoader {
            Drawable loadIcon(PackageManager pm, String packageName);
        }
    }
}
