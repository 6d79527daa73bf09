package app.core.common.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Storage for the binary assets that belong to a set of clone settings (the picked launcher icon,
 * a notification sound and so on), one stream per {@link AssetType}.
 */
public abstract class AssetProvider {

    /**
     * One value per asset-backed option. The names are used as file and APK entry names
     * ("&lt;NAME&gt;.asset"), so they must never be renamed.
     */
    public enum AssetType {
        LAUNCHER_ICON,
        NOTIFICATION_ICON,
        LEANBACK_BANNER,
        NOTIFICATION_SOUND,
        /**
         * copyFrom and onCloneNumberChanged loop over values(), so a new type is included in both
         * automatically.
         */
        APP_DATA
    }

    /**
     * Returns a new stream over the asset, or null when this provider holds none of that type.
     * The caller closes the stream.
     */
    @Nullable
    public abstract InputStream getInputStream(AssetType type);

    /**
     * Returns a stream that replaces the asset with what is written to it. The caller closes the
     * stream.
     */
    @NonNull
    public abstract OutputStream getOutputStream(AssetType type) throws FileNotFoundException;

    public abstract void deleteAsset(AssetType type);

    /**
     * Makes this provider hold exactly the assets of source: each asset that source has is copied
     * over, each one it lacks is deleted here. Every asset is read completely before it is
     * written, so copying from a provider over the same storage is safe.
     */
    public void copyFrom(AssetProvider source) throws FileNotFoundException {
        for (AssetType type : AssetType.values()) {
            // The whole asset is held in memory as one array, including a large APP_DATA.
            byte[] data = readFully(source, type);
            if (data == null) {
                // Absent in source means deleted here, so no stale asset remains.
                deleteAsset(type);
                continue;
            }
            // If this throws, the earlier types are already replaced, leaving a mix of old and new
            // assets.
            OutputStream os = getOutputStream(type);
            try {
                os.write(data);
            } catch (IOException e) {
                throw new IllegalStateException("Failed to write asset " + type, e);
            } finally {
                IOUtils.closeQuietly(os);
            }
        }
    }

    @Nullable
    private static byte[] readFully(AssetProvider source, AssetType type) {
        InputStream is = source.getInputStream(type);
        if (is == null) {
            return null;
        }
        try {
            return IOUtils.toByteArray(is);
        } catch (IOException e) {
            // Wrapped in an unchecked exception, so copyFrom declares only FileNotFoundException.
            throw new IllegalStateException("Failed to read asset " + type, e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }
}
