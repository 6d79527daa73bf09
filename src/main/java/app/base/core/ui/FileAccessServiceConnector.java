package app.base.core.ui;

import android.content.Context;
import android.os.IBinder;

import app.base.core.monitor.FileAccessService;
import app.base.core.service.CloneServiceConnection;

import com.ralralor.appclones.activity.FileAccessMonitorActivity;

/**
 * Connects the file-access monitor to the clone's log: once bound it hands the activity its
 * {@code logSource} and starts the poll loop; a lost connection stops the loop until the clone is
 * reached again.
 */
public class FileAccessServiceConnector extends CloneServiceConnection {
    public final FileAccessMonitorActivity activity;

    public FileAccessServiceConnector(Context context, FileAccessMonitorActivity activity, String packageName, int serviceId) {
        super(context, activity, packageName, serviceId);
        this.activity = activity;
    }

    @Override
    protected String getServiceInterface() {
        return FileAccessService.Stub.DESCRIPTOR;
    }

    @Override
    protected void onConnected(IBinder binder) {
        // Replaced on every connect, so the poll loop always uses the current binder.
        activity.logSource = FileAccessService.Stub.asInterface(binder);
        // One poll loop only: a reconnect after a loss starts it again, a repeated connect does not.
        if (!activity.loaded) {
            activity.loaded = true;
            activity.handler.post(activity.pollRunnable);
        }
    }

    @Override
    protected void onDisconnected() {
        // Drops a pending poll so that nothing calls the lost binder.
        activity.handler.removeCallbacks(activity.pollRunnable);
        // Cleared so the next onConnected starts the loop again, including the rebind after
        // onBindingDied.
        activity.loaded = false;
    }
}
