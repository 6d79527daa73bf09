package com.ralralor.appclones;

import app.base.core.util.Logger;
import app.common.core.install.ApkInstaller;

import android.accessibilityservice.AccessibilityService;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

/**
 * "Install automatically": an accessibility service (enabled by the user in the system settings)
 * that presses the package installer's install button, but only for a short while after this
 * app has handed APKs to the installer, so other installs are left alone.
 */
public class InstallService extends AccessibilityService {
    public static final String TAG = InstallService.class.getSimpleName();

    /** How long after an install request the installer's buttons are pressed. */
    private static final long INSTALL_WINDOW_MILLIS = 2 * 60 * 1000;

    private static final String[] INSTALLER_PACKAGES = {
            "com.android.packageinstaller", "com.google.android.packageinstaller"};
    /** The installer's confirm button: its own layout, and the dialog layout of newer versions. */
    private static final String[] BUTTON_IDS = {":id/ok_button", "android:id/button1"};

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        long lastRequest = ApkInstaller.sLastInstallRequest;
        // Compared with elapsedRealtime, so the request time must come from the same clock; 0
        // means no request, and the window is 120000 ms.
        if (lastRequest == 0 || SystemClock.elapsedRealtime() - lastRequest > INSTALL_WINDOW_MILLIS) {
            return;
        }
        CharSequence packageName = event.getPackageName();
        // Events from other apps are ignored, even inside the window.
        if (packageName == null || !isInstaller(packageName.toString())) {
            return;
        }
        // There is no active window to search at times; the next event tries again.
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            return;
        }
        try {
            for (String buttonId : BUTTON_IDS) {
                // ":id/ok_button" gets the installer's package, giving
                // "com.android.packageinstaller:id/ok_button"; "android:id/button1" is already
                // complete.
                String viewId = buttonId.startsWith(":") ? packageName + buttonId : buttonId;
                List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByViewId(viewId);
                for (AccessibilityNodeInfo node : nodes) {
                    // A disabled button is skipped and a later event retries; only the first
                    // clickable match is pressed per event.
                    if (node.isEnabled() && node.isClickable()) {
                        Logger.debug(TAG, "onAccessibilityEvent; clicking " + viewId);
                        node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private static boolean isInstaller(String packageName) {
        for (String installer : INSTALLER_PACKAGES) {
            if (installer.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onInterrupt() {
    }
}
