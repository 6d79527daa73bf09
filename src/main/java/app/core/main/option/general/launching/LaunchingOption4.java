/*
 * Declares autoStart with only the PREMIUM flag and reports RECEIVE_BOOT_COMPLETED as the single
 * permission it requires.
 */
package app.core.main.option.general.launching;

import android.Manifest;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

import java.util.Collection;
import java.util.Collections;

/**
 * Automatic start: CloneSettings.autoStart.
 */
public class LaunchingOption4 extends Option {
    public LaunchingOption4() {
        super(R.string.pref_auto_start, PREMIUM, "autoStart");
    }

    /**
     * Returns an immutable singleton list, so this option always reports exactly one permission,
     * which callers cannot extend.
     */
    @Override
    public Collection<String> getPermissions() {
        return Collections.singletonList(Manifest.permission.RECEIVE_BOOT_COMPLETED);
    }
}
