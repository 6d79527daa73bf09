package base.cloner.app.asset;

import android.content.Context;

import androidx.annotation.Nullable;

import app.core.common.assets.PackageAssetProvider;

/**
 * Assets of the clone settings of an original APK file. They live under their own root, apart
 * from the assets of installed apps, just as the settings of original APKs use their own key
 * prefix.
 */
public class CloneAssetProvider extends PackageAssetProvider {
    public static final String ROOT_DIR_NAME = "original_apks_assets";

    /**
     * Every instance uses ROOT_DIR_NAME as its root; the package name and the nullable clone
     * number go to the base provider unchanged.
     */
    public CloneAssetProvider(Context context, String packageName, @Nullable Integer cloneNumber) {
        super(context, ROOT_DIR_NAME, packageName, cloneNumber);
    }
}
