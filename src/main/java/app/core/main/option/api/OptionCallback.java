package app.core.main.option.api;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What the clone-settings screen offers its options: the clone's package name and preview icon,
 * licence queries, and the change notification.
 */
public interface OptionCallback {
    /**
     * The clone's package name; the custom package name editor is prefilled with it when empty.
     */
    @NonNull
    String getNewPackageName();

    /**
     * Null leaves the replace-icon row's icon unchanged.
     */
    @Nullable
    Bitmap getPreviewIcon();

    boolean isCustomPackageNameAllowed();

    boolean hasExtendedFeature();

    boolean hasAdditionalFeature();

    /** Called after the option changed the settings. */
    void onOptionChanged(Option option);
}
