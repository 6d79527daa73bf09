package app.core.main.option.general;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;

import app.core.common.settings.AssetProvider;
import app.core.main.option.api.ImagePicker;
import app.core.main.option.api.Option;

import com.ralralor.appclones.R;
import com.ralralor.appclones.fragment.MyDetailFragment;

/**
 * Replace launcher icon: CloneSettings.replaceLauncherIcon. Turning it on asks for an image,
 * stored as the LAUNCHER_ICON asset; the row shows the resulting preview icon.
 */
public class ReplaceIconOption extends Option {
    /**
     * Given to the ImagePicker so its result can be matched to this option.
     */
    public static final int REQUEST_CODE = 11;

    public ImagePicker imagePicker = new ImagePicker(this, AssetProvider.AssetType.LAUNCHER_ICON, REQUEST_CODE);

    public ReplaceIconOption() {
        super(R.string.pref_replace_launcher_icon, 0, "replaceLauncherIcon");
    }

    @Override
    protected boolean onRowChange(String path, Object value) {
        // Only a true value starts picking; false or null removes the stored icon.
        if (Boolean.TRUE.equals(value)) {
            // turned on by the picked image
            imagePicker.pick();
            return false;
        }
        // The stored image is deleted before the change is accepted.
        deleteAsset(AssetProvider.AssetType.LAUNCHER_ICON);
        return true;
    }

    @Override
    public void refresh() {
        super.refresh();
        MyDetailFragment fragment = getFragment();
        // without the app's own icon there is nothing to preview
        if (callback == null || fragment == null || fragment.mApplicationIcon == null) {
            return;
        }
        Bitmap previewIcon = callback.getPreviewIcon();
        // No preview yet: the rows keep their current icon.
        if (previewIcon != null) {
            for (Preference preference : preferences) {
                // A new drawable for each row, all sharing the one preview bitmap.
                preference.setIcon(new BitmapDrawable(getContext().getResources(), previewIcon));
            }
        }
    }
}
