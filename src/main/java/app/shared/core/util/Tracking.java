package app.shared.core.util;

import app.base.core.util.Logger;

/**
 * Usage-tracking hooks. No analytics service is part of this app, so each event is only written
 * to the debug log. Nothing depends on a result, and no call throws.
 */
public final class Tracking {
    private static final String TAG = "Tracking";

    private Tracking() {
    }

    private static void track(String event) {
        Logger.debug(TAG, event);
    }

    public static void trackOnboardingStarted() {
        track("onboarding_started");
    }

    public static void trackOnboardingFinished() {
        track("onboarding_finished");
    }

    public static void trackSocialLinkOpened() {
        track("social_link_opened");
    }

    public static void trackHomepageOpened() {
        track("homepage_opened");
    }

    public static void trackSendFeedback() {
        track("send_feedback");
    }

    public static void trackSettingsOpened() {
        track("settings_opened");
    }

    public static void trackRateCompanionApp() {
        track("rate_companion_app");
    }

    public static void trackOpenWebsite() {
        track("open_website");
    }

    public static void trackAppResumed() {
        track("app_resumed");
    }

    public static void trackWhatsNewShown() {
        track("whats_new_shown");
    }

    public static void logAppViewed(String originalPackageName) {
        track("app_viewed; packageName: " + originalPackageName);
    }

    public static void logException(Throwable t) {
        track("exception: " + t);
    }

    /**
     * @param cloneNumber null for batch cloning
     */
    public static void logClone(String originalPackageName, Integer cloneNumber) {
        track("clone; packageName: " + originalPackageName + ", cloneNumber: "
                + (cloneNumber != null ? cloneNumber : "batch"));
    }

    public static void logEvent(String event, String name, String packageName) {
        track(event + "; name: " + name + ", packageName: " + packageName);
    }

    public static void logScreen(String key, String originalPackageName) {
        track("screen; key: " + key + ", packageName: " + originalPackageName);
    }

    public static void record(String issueName, String clonePackageName) {
        track("issue_reported; issue: " + issueName + ", packageName: " + clonePackageName);
    }

    public static void onPackageInstalled(String packageName) {
        track("package_installed; packageName: " + packageName);
    }
}
