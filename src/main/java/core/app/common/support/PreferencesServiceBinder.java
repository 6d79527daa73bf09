package core.app.common.support;

import android.content.Context;
import android.os.IBinder;

import com.ralralor.appclones.activity.PreferencesEditorActivity;

import core.app.common.prefs.IPreferencesService;
import app.base.core.service.CloneServiceConnection;

/**
 * Connects the preferences editor to the clone's preferences service: once bound it hands the
 * activity its {@code mStorage} and lists the preference files.
 */
public class PreferencesServiceBinder extends CloneServiceConnection {
    public final PreferencesEditorActivity activity;

    public PreferencesServiceBinder(Context context, PreferencesEditorActivity activity, String packageName, int serviceId) {
        super(context, activity, packageName, serviceId);
        this.activity = activity;
    }

    @Override
    protected String getServiceInterface() {
        // This is the same string the Stub checks on every call.
        return IPreferencesService.Stub.DESCRIPTOR;
    }

    @Override
    protected void onConnected(IBinder binder) {
        // Storage is set before the file list loads, because loading goes through it.
        activity.mStorage = IPreferencesService.Stub.asInterface(binder);
        activity.loadFileNames();
    }

    @Override
    protected void onDisconnected() {
        // Calls made meanwhile fail and are logged; the reconnect supplies a new service object.
        activity.mStorage = null;
    }
}
