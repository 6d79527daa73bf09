package app.core.main.option.general.tv;

import android.content.Intent;

import app.core.common.settings.AssetProvider;
import app.core.main.option.api.ImagePicker;
import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * TV banner image: CloneSettings.leanbackBannerImage. Turning it on asks for an image, stored as
 * the LEANBACK_BANNER asset.
 */
public class LeanbackBannerImageOption extends Option {
    /**
     * Request code the image picker is started with; a result carrying this code belongs to this
     * option.
     */
    public static final int REQUEST_CODE = 16;

    private final ImagePicker imagePicker = new ImagePicker(this, AssetProvider.AssetType.LEANBACK_BANNER, REQUEST_CODE);

    public LeanbackBannerImageOption() {
        super(R.string.pref_leanback_banner_image, PREMIUM, "leanbackBannerImage");
    }

    @Override
    protected boolean onRowChange(String path, Object value) {
        if (Boolean.TRUE.equals(value)) {
            // turned on by the picked image
            imagePicker.pick();
            // Returning false leaves the setting as it was; only a picked image turns it on.
            return false;
        }
        // Turning the setting off also removes the stored banner asset before the change is taken.
        deleteAsset(AssetProvider.AssetType.LEANBACK_BANNER);
        return true;
    }

    /** The picked banner image (result OK only). */
    public void onActivityResult(Intent data) {
        imagePicker.onActivityResult(data);
    }
}
