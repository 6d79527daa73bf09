package app.base.core.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import app.base.core.util.Logger;

/**
 * Binds to the tools service inside an installed clone and hands the binder to the subclass.
 * <p>
 * The service is the component {@link #CLONE_SERVICE_CLASS} of the clone package. The bind intent
 * names the wanted binder interface by its descriptor (the action) and the service id in its data
 * ("appclones-tools://&lt;package&gt;/&lt;id&gt;": 1 preferences, 2 hosts blocker and file-access
 * log, 3 layout inspector), so each (interface, id) pair is a binding of its own.
 * <p>
 * A connection the clone drops is made again: the system reconnects a binding whose service
 * process died, and a binding that died for good is replaced by a new one.
 */
public abstract class CloneServiceConnection {
    public static final String TAG = CloneServiceConnection.class.getSimpleName();

    /** The service class the cloning engine adds to every clone. */
    public static final String CLONE_SERVICE_CLASS = "clone.runtime.CloneToolsService";
    public static final String URI_SCHEME = "appclones-tools";

    protected final Context context;
    protected final Activity owner;
    protected final String packageName;
    protected final int serviceId;

    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A null binder reaches the subclass neither now nor later.
            if (binder == null) {
                Logger.warn(TAG, "onServiceConnected; no binder from " + name);
                return;
            }
            // A late answer after disconnect() or to a finishing screen is dropped.
            if (!bound || owner.isFinishing()) {
                return;
            }
            Logger.debug(TAG, "onServiceConnected; " + name + ", service: " + serviceId);
            // The subclass contract promises the UI thread, whatever thread delivered the
            // callback.
            owner.runOnUiThread(() -> onConnected(binder));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays; the system connects again once the clone's service runs again.
            Logger.debug(TAG, "onServiceDisconnected; " + name);
            // After disconnect() the subclass was already left, so no disconnect is reported.
            if (!bound) {
                return;
            }
            owner.runOnUiThread(() -> onDisconnected());
        }

        @Override
        public void onBindingDied(ComponentName name) {
            Logger.debug(TAG, "onBindingDied; " + name);
            // The subclass always hears of the loss. A rebind follows only while still wanted and
            // the screen stays.
            owner.runOnUiThread(() -> {
                onDisconnected();
                if (bound && !owner.isFinishing()) {
                    // disconnect() clears bound first, or connect() would return at its guard and
                    // no new binding would be made.
                    disconnect();
                    connect();
                }
            });
        }

        @Override
        public void onNullBinding(ComponentName name) {
            // Nothing reaches the subclass and no rebind is tried, because the clone has no such
            // interface.
            Logger.warn(TAG, "onNullBinding; the clone offers no " + getServiceInterface()
                    + " for service " + serviceId);
        }
    };

    public CloneServiceConnection(Context context, Activity owner, String packageName, int serviceId) {
        this.context = context;
        this.owner = owner;
        this.packageName = packageName;
        this.serviceId = serviceId;
    }

    /**
     * The intent that binds the given interface (descriptor) with the given service id in the
     * clone package.
     */
    public static Intent createBindIntent(String packageName, int serviceId, String descriptor) {
        Uri data = new Uri.Builder()
                .scheme(URI_SCHEME)
                .authority(packageName)
                .appendPath(String.valueOf(serviceId))
                .build();
        // The descriptor as action makes each interface on the same id a separate binding.
        return new Intent(descriptor)
                .setClassName(packageName, CLONE_SERVICE_CLASS)
                .setData(data);
    }

    /** Starts the binding; the subclass gets the binder in {@link #onConnected(IBinder)}. */
    public void connect() {
        // A second connect while bound does nothing, so a rebind must call disconnect() first.
        if (bound) {
            return;
        }
        // The subclass's descriptor selects which binder the clone's service returns.
        Intent intent = createBindIntent(packageName, serviceId, getServiceInterface());
        try {
            // The result is stored before any callback can run, since the callbacks drop
            // everything while this is false.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                Logger.warn(TAG, "bindService; no tools service in " + packageName);
                // Even a failed bind is to be released.
                context.unbindService(connection);
            }
        } catch (Exception e) {
            // Left unbound after an exception, so a later connect() tries again.
            bound = false;
            Logger.error(TAG, e);
        }
    }

    /** Ends the binding; calling it when not bound does nothing. */
    public void disconnect() {
        if (!bound) {
            return;
        }
        // Cleared before unbinding so that callbacks still in flight see the connection as ended
        // and are dropped.
        bound = false;
        try {
            context.unbindService(connection);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /** The descriptor of the binder interface this controller needs. */
    protected abstract String getServiceInterface();

    /** Called on the UI thread with the clone's binder. */
    protected abstract void onConnected(IBinder binder);

    /** Called on the UI thread when the clone's service went away. */
    protected abstract void onDisconnected();
}
