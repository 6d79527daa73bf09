package clone.runtime;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import androidx.annotation.Nullable;

import app.base.core.monitor.FileAccessService;
import app.base.core.service.DataSource;
import app.base.core.util.Logger;

import core.app.common.prefs.IPreferencesService;

/**
 * Stand-in for the tools service that the cloning engine adds to every clone (the clone's
 * runtime is not part of this repository). It answers the app's bind intents
 * (CloneServiceConnection.createBindIntent) with binders that work on the clone's real data, kept by
 * {@link CloneRuntime}: the preference XML files in the clone's data folder, its host list, its
 * file-access log and the views of its windows.
 * <p>
 * The bind intent's action names the interface, its data "appclones-tools://&lt;package&gt;/&lt;id&gt;"
 * the service id: 1 offers IPreferencesService, 2 DataSource (hosts) and FileAccessService,
 * 3 DataSource (views). Any other pair gets no binder.
 */
public class CloneToolsService extends Service {
    public static final String TAG = CloneToolsService.class.getSimpleName();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        String packageName = clonePackageName(intent);
        int serviceId = serviceId(intent.getData());
        String descriptor = intent.getAction();
        Logger.debug(TAG, "onBind; package: " + packageName + ", service: " + serviceId + ", interface: " + descriptor);

        if (packageName == null) {
            return null;
        }
        try {
            // Starts the clone's runtime; a package that is not installed has no service.
            CloneRuntime.get(this, packageName);
        } catch (IllegalStateException e) {
            Logger.error(TAG, e);
            return null;
        }
        if (IPreferencesService.Stub.DESCRIPTOR.equals(descriptor) && serviceId == 1) {
            return new PreferencesStandIn(this, packageName);
        }
        if (DataSource.Stub.DESCRIPTOR.equals(descriptor) && (serviceId == 2 || serviceId == 3)) {
            return new DataSourceStandIn(this, packageName);
        }
        if (FileAccessService.Stub.DESCRIPTOR.equals(descriptor) && serviceId == 2) {
            return new FileAccessStandIn(this, packageName);
        }
        return null;
    }

    /** The clone the intent is addressed to: its component's package, else the data's host. */
    @Nullable
    private static String clonePackageName(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getPackageName();
        }
        Uri data = intent.getData();
        return data != null ? data.getAuthority() : null;
    }

    private static int serviceId(@Nullable Uri data) {
        if (data == null || data.getLastPathSegment() == null) {
            return -1;
        }
        try {
            return Integer.parseInt(data.getLastPathSegment());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
