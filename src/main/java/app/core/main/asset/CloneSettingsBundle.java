package app.core.main.asset;

import app.core.common.settings.AssetProvider;

import com.ralralor.appclones.CloneSettings;

/**
 * A set of clone settings together with the assets that belong to them.
 */
public class CloneSettingsBundle {
    public final CloneSettings cloneSettings;
    public final AssetProvider assetProvider;

    /**
     * Both references are stored as given; nothing here checks for null or copies them.
     */
    public CloneSettingsBundle(CloneSettings cloneSettings, AssetProvider assetProvider) {
        this.cloneSettings = cloneSettings;
        this.assetProvider = assetProvider;
    }
}
