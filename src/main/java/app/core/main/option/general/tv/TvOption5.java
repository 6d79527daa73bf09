package app.core.main.option.general.tv;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Use TV version of app: CloneSettings.enableTvVersion.
 */
public class TvOption5 extends Option {
    public TvOption5() {
        // The name string is the CloneSettings field this option sets.
        super(R.string.pref_enable_tv_version, PREMIUM, "enableTvVersion");
    }
}
