/*
 * Ties webViewSafeBrowsing to its title resource with both PREMIUM and RUNTIME set, adding nothing
 * beyond the constructor.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Web view safe browsing: CloneSettings.webViewSafeBrowsing.
 */
public class DisplayOption16 extends Option {
    public DisplayOption16() {
        super(R.string.pref_web_view_safe_browsing, PREMIUM | RUNTIME, "webViewSafeBrowsing");
    }
}
