/*
 * Sets up autoRotate with PREMIUM | RUNTIME, adds restoreAutoRotateOnExit as a second field, and
 * reports WRITE_SETTINGS as the option's permission.
 */
package app.core.main.option.general.display;

import android.Manifest;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

import java.util.Collection;
import java.util.Collections;

/**
 * Set auto-rotate on start: CloneSettings.autoRotate, with restoreAutoRotateOnExit.
 */
public class DisplayOption21 extends Option {
    public DisplayOption21() {
        super(R.string.pref_auto_rotate, PREMIUM | RUNTIME, "autoRotate");
        addField("restoreAutoRotateOnExit", R.string.pref_restore_auto_rotate_on_exit);
    }

    /**
     * Returns an immutable one-element list, so callers cannot add permissions to it.
     */
    @Override
    public Collection<String> getPermissions() {
        return Collections.singletonList(Manifest.permission.WRITE_SETTINGS);
    }
}
