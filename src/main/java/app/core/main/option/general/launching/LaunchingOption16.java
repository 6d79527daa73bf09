/*
 * Declares noKill with PREMIUM | RUNTIME flags and reports FOREGROUND_SERVICE as the one
 * permission it needs.
 */
package app.core.main.option.general.launching;

import android.Manifest;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

import java.util.Collection;
import java.util.Collections;

/**
 * Keep process alive: CloneSettings.noKill.
 */
public class LaunchingOption16 extends Option {
    public LaunchingOption16() {
        super(R.string.pref_no_kill, PREMIUM | RUNTIME, "noKill");
    }

    /**
     * Returns an immutable one-element list, so callers cannot add to this option's permissions.
     */
    @Override
    public Collection<String> getPermissions() {
        return Collections.singletonList(Manifest.permission.FOREGROUND_SERVICE);
    }
}
