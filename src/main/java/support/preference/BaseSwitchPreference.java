package support.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

/**
 * The base of the app's switch preferences: a framework SwitchPreference with all four
 * constructors, so subclasses can be inflated from XML with or without a style.
 */
public class BaseSwitchPreference extends SwitchPreference {

    /**
     * SwitchPreference has the four-argument constructor only from Lollipop on, so this one may be
     * called only on those versions.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BaseSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public BaseSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflating from XML without a style uses this constructor.
     */
    public BaseSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseSwitchPreference(Context context) {
        super(context);
    }
}
