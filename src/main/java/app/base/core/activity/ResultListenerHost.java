package app.base.core.activity;

import android.preference.PreferenceManager;

/**
 * An activity that passes its activity results on to registered listeners, so dialogs and
 * fragments can start activities for a result.
 */
public interface ResultListenerHost {
    /**
     * Every result the activity gets goes to each listener registered here until that listener is
     * removed.
     */
    void addActivityResultListener(PreferenceManager.OnActivityResultListener listener);

    void removeActivityResultListener(PreferenceManager.OnActivityResultListener listener);
}
