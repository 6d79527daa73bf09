package helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;

import app.base.core.util.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Process-wide access to the Application and a few device facts. init() is called first thing in
 * the activities' onCreate; get() works without it too.
 */
public final class AppGlobals {
    private static final String TAG = AppGlobals.class.getSimpleName();

    /**
     * volatile, so a value set by init on one thread is seen by get on another.
     */
    private static volatile Application sApplication;

    private AppGlobals() {
    }

    /**
     * Looks up the running Application and keeps it for get(); each activity's start asks again.
     */
    public static void init() {
        try {
            // No Context is passed anywhere, so the platform's current application is asked for
            // through the (hidden) ActivityThread API.
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentApplication = activityThread.getMethod("currentApplication");
            // currentApplication is static, hence the null receiver. On failure the previous value
            // is kept and the error only logged.
            sApplication = (Application) currentApplication.invoke(null);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public static Application get() {
        // Looks the application up on every call. When that fails, the last value found (or null)
        // is returned.
        init();
        return sApplication;
    }

    /**
     * The intro screens are skipped in automated runs (monkey or test harness), where nobody can
     * page through them.
     */
    public static boolean isOnboardingDisabled(Context context) {
        try {
            // Any failure of these queries counts as not automated.
            return ActivityManager.isUserAMonkey() || ActivityManager.isRunningInTestHarness();
        } catch (Exception e) {
            Logger.error(TAG, e);
            return false;
        }
    }

    /**
     * Opens the mail app with a message to the given address. With includeDetails the body starts
     * with the app version and the device model, which a support request needs.
     */
    public static void sendEmail(Activity activity, String address, boolean includeDetails) {
        // ACTION_SENDTO with a mailto: URI limits the choice to mail apps. EXTRA_EMAIL repeats the
        // address for apps that read the extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        String appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        if (includeDetails) {
            String versionName = null;
            try {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                // When the lookup fails, versionName stays null and the body shows "null".
                versionName = packageInfo.versionName;
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            // Three line breaks come first, leaving room for the user's text above the details.
            intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n" + appName + " " + versionName
                    + "\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        }
        activity.startActivity(intent);
    }

    /**
     * Opens the store page of a package, in the store app when there is one, otherwise in the
     * browser.
     */
    public static void openPlayStore(Activity activity, String packageName) {
        try {
            // The market: scheme needs a store app. Without one this throws
            // ActivityNotFoundException and the web page opens instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Opens a web page; title names the chooser shown when several apps can open it.
     */
    public static void openUrl(Activity activity, String title, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // BROWSABLE limits the choice to activities that may be opened from a link.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    public static boolean isTablet(Context context) {
        // Smallest width of 600 dp or more counts as a tablet. A null context counts as not a
        // tablet.
        return context != null
                && context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isTelevision(Context context) {
        try {
            // getSystemService may return null. A null manager or any failure gives false.
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            return uiModeManager != null
                    && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception e) {
            Logger.error(TAG, e);
            return false;
        }
    }

    /**
     * ART reports a VM version of 2 or higher; Dalvik reports 1.x.
     */
    public static boolean isArtSupported() {
        try {
            String vmVersion = System.getProperty("java.vm.version");
            if (vmVersion == null) {
                return false;
            }
            int end = 0;
            // Only leading digits are read: "2.1.0" gives 2 and "1.6.0" gives 1. No digits gives
            // false.
            while (end < vmVersion.length() && Character.isDigit(vmVersion.charAt(end))) {
                end++;
            }
            return end > 0 && Integer.parseInt(vmVersion.substring(0, end)) >= 2;
        } catch (Exception e) {
            Logger.error(TAG, e);
            return false;
        }
    }

    /**
     * The device's ABIs, the primary one first.
     */
    @SuppressWarnings("deprecation")
    public static List<String> getSupportedAbis() {
        List<String> abis = new ArrayList<>();
        // SUPPORTED_ABIS exists from API 21 and already lists the primary ABI first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_ABIS != null) {
            abis.addAll(Arrays.asList(Build.SUPPORTED_ABIS));
        } else {
            if (Build.CPU_ABI != null) {
                abis.add(Build.CPU_ABI);
            }
            // CPU_ABI2 is empty when the device has no second ABI, so an empty value is skipped.
            if (Build.CPU_ABI2 != null && !Build.CPU_ABI2.isEmpty()) {
                abis.add(Build.CPU_ABI2);
            }
        }
        return abis;
    }
}
