package app.core.main.option.general;

import android.preference.EditTextPreference;
import android.text.TextUtils;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;
import com.ralralor.appclones.fragment.MyDetailFragment;

import java.util.regex.Pattern;

/**
 * Custom package name: CloneSettings.customPackageName. The name must be a valid package name
 * as long as the original one (the renaming replaces it in place); empty means none.
 */
public class CustomPackageNameOption extends Option {
    /**
     * Two or more dot-separated segments, each a letter followed by letters, digits or
     * underscores; "com.example.app" matches, "app" and "1a.b" don't.
     */
    private static final Pattern PACKAGE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");

    public CustomPackageNameOption() {
        super(R.string.pref_custom_package_name, 0, "customPackageName");
    }

    @Override
    protected boolean onRowChange(String path, Object value) {
        // Null counts as empty, which clears the custom name and is always accepted.
        String name = value == null ? "" : value.toString();
        if (name.isEmpty()) {
            return true;
        }
        MyDetailFragment fragment = getFragment();
        // Without the fragment or its package name, the length check is skipped.
        String packageName = fragment != null ? fragment.mPackageName : null;
        // E.g. for "com.foo" (7 characters) only 7-character names pass.
        if (packageName != null && name.length() != packageName.length()) {
            showMessage(R.string.option_custom_package_name_length, packageName.length());
            return false;
        }
        if (!PACKAGE_NAME.matcher(name).matches()) {
            showMessage(R.string.option_custom_package_name_invalid);
            return false;
        }
        return true;
    }

    /** Without a custom name, the editor starts from the clone's package name. */
    @Override
    protected boolean onEditorRequested(String path, EditTextPreference preference) {
        if (TextUtils.isEmpty(preference.getText()) && callback != null) {
            preference.setText(callback.getNewPackageName());
        }
        return false;
    }
}
