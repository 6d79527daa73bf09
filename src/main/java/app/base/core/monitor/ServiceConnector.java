package app.base.core.monitor;

import android.app.Activity;
import android.content.Context;

import app.base.core.service.ViewController;

/**
 * A clone-service binding used with bind/unbind (the file-access monitor's naming).
 */
public abstract class ServiceConnector extends ViewController {

    public ServiceConnector(Context context, Activity owner, String packageName, int serviceId) {
        super(context, owner, packageName, serviceId);
    }

    public void bind() {
        connect();
    }

    public void unbind() {
        disconnect();
    }
}
