package app.base.core.control;

import android.content.Context;
import android.os.IBinder;

import app.base.core.service.DataSource;
import app.base.core.service.CloneServiceConnection;

import com.ralralor.appclones.activity.ManageBlockedHostsActivity;

/**
 * Connects the hosts screen to the clone: once bound it hands the activity its
 * {@code dataSource} and lists the hosts.
 */
public class BlockedHostsController extends CloneServiceConnection {
    public final ManageBlockedHostsActivity activity;

    public BlockedHostsController(Context context, ManageBlockedHostsActivity activity, String packageName, int serviceId) {
        super(context, activity, packageName, serviceId);
        this.activity = activity;
    }

    @Override
    protected String getServiceInterface() {
        // Only the clone's DataSource interface is bound.
        return DataSource.Stub.DESCRIPTOR;
    }

    @Override
    protected void onConnected(IBinder binder) {
        // dataSource is set before populateHosts, so the listing has a connection to read through.
        activity.dataSource = DataSource.Stub.asInterface(binder);
        activity.populateHosts();
    }

    @Override
    protected void onDisconnected() {
        // After a disconnect the activity sees null instead of a binder that is gone.
        activity.dataSource = null;
    }
}
