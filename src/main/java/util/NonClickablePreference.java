package util;

import android.content.Context;
import android.preference.Preference;

/** A fixed notice row: it cannot be selected or clicked and stores nothing. */
public class NonClickablePreference extends Preference {

    public NonClickablePreference(Context context) {
        super(context);
        // Not selectable, so a tap gives no highlight or click. Not persistent, so nothing is
        // stored.
        setSelectable(false);
        setPersistent(false);
    }
}
