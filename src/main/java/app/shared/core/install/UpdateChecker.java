package app.shared.core.install;

import android.content.Context;

import app.base.core.util.Logger;

import com.ralralor.appclones.AppIssues;

/**
 * Checks for news from the maker's server: check() has AppIssues load issues.json again, whose
 * "config" replaces Config.CURRENT and is broadcast as CONFIG_UPDATED (the version banner and the
 * welcome messages follow it). MainActivity shares one instance and checks on every resume.
 */
public class UpdateChecker {
    private static final String TAG = "UpdateChecker";

    public static UpdateChecker instance;

    private final Context context;
    private boolean checking;

    public UpdateChecker(Context context) {
        // The application context keeps the background thread from holding on to an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Loads issues.json on a background thread. A check that starts while another is running is
     * dropped, since the running one brings the same news.
     */
    public void check() {
        // Test and set happen under one lock, so two callers cannot both start a thread.
        synchronized (this) {
            if (checking) {
                return;
            }
            checking = true;
        }
        new Thread("UpdateChecker") {
            @Override
            public void run() {
                try {
                    boolean created;
                    AppIssues issues;
                    // Check and fetch happen under one lock, so created describes the instance
                    // returned, as long as other users take the same lock.
                    synchronized (AppIssues.class) {
                        created = AppIssues.sInstance == null;
                        issues = AppIssues.getInstance(context);
                    }
                    // A new instance starts its own load; an existing one is loaded again.
                    if (!created) {
                        issues.loadIssues();
                    }
                } catch (Throwable e) {
                    Logger.error(TAG, e);
                } finally {
                    synchronized (UpdateChecker.this) {
                        checking = false;
                    }
                }
            }
        }.start();
    }
}
