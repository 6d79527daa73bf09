/*
 * Hands Option the largeHeapSupport field name, its title resource and the PREMIUM flag, with the
 * RUNTIME bit left unset.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Large memory heap: CloneSettings.largeHeapSupport.
 */
public class DeveloperOption20 extends Option {
    public DeveloperOption20() {
        super(R.string.pref_large_heap_support, PREMIUM, "largeHeapSupport");
    }
}
