package app.core.common.assets;

import androidx.annotation.Nullable;

import app.core.common.settings.AssetProvider;

/**
 * An asset provider whose assets are kept per clone number, or in one shared, package-wide set
 * when the clone number is null.
 */
public abstract class CloneNumberAssetProvider extends AssetProvider {

    /**
     * Moves the assets stored under the old clone number to the new one, replacing what the new
     * one held. Null stands for the shared set.
     */
    public abstract void onCloneNumberChanged(@Nullable Integer oldCloneNumber, @Nullable Integer newCloneNumber);
}
