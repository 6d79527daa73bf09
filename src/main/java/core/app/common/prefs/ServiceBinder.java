package core.app.common.prefs;

import android.app.Activity;
import android.content.Context;

import app.base.core.service.ViewController;

/**
 * A clone-service binding used with bind/unbind (the preferences editor's naming).
 */
public abstract class ServiceBinder extends ViewController {

    public ServiceBinder(Context context, Activity owner, String packageName, int serviceId) {
        super(context, owner, packageName, serviceId);
    }

    public void bind() {
        connect();
    }

    public void unbind() {
        disconnect();
    }
}
