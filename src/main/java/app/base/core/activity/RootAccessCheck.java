package app.base.core.activity;

import app.base.core.install.RootShell;
import app.base.core.util.Logger;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.Toast;

import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.SettingsActivity;

/**
 * Checks on a worker thread that a root shell is granted (its "id" answers uid 0). On success
 * the "install using root" box is checked, which stores the setting; otherwise a toast says root
 * is not available and the box stays off.
 */
public class RootAccessCheck {
    public static final String TAG = RootAccessCheck.class.getSimpleName();

    private final Activity activity;
    private final CheckBoxPreference preference;

    public RootAccessCheck(Activity activity, CheckBoxPreference preference) {
        this.activity = activity;
        this.preference = preference;
    }

    public void start() {
        final Handler handler = new Handler(Looper.getMainLooper());
        // The shell work runs off the main thread. Its result comes back through the main-looper
        // handler.
        new Thread(() -> {
            boolean rooted = false;
            try {
                if (RootShell.isAvailable()) {
                    String output = RootShell.exec("id");
                    // An available shell alone is not enough. Only an "id" answer with uid=0
                    // counts as granted.
                    rooted = output != null && output.contains("uid=0");
                }
            } catch (Exception e) {
                // Any failure counts as not rooted, so the toast is shown.
                Logger.error(TAG, e);
            }
            final boolean granted = rooted;
            handler.post(() -> {
                // The activity may have closed while the shell ran. Then neither the box nor a
                // toast is touched.
                if (activity.isFinishing()) {
                    return;
                }
                if (granted) {
                    preference.setChecked(true);
                    // Only the settings screen has the dependent "install automatically" entry to
                    // refresh.
                    if (activity instanceof SettingsActivity) {
                        SettingsActivity.refreshInstallAutomatically((SettingsActivity) activity);
                    }
                } else {
                    Toast.makeText(activity, R.string.root_not_available, Toast.LENGTH_LONG).show();
                }
            });
        }, "RootAccessCheck").start();
    }
}
