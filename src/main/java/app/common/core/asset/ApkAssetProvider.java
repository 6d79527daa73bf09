/*
 * Serves assets read straight from one APK's zip entries and cannot write them; both write-side
 * methods always throw UnsupportedOperationException. A read opens the zip, looks up the entry
 * named by getEntryName and returns a stream that closes the zip along with itself, so the caller
 * owns the open file through that stream. A null path, a missing entry or an I/O error gives null,
 * and the zip is closed on each of those paths.
 */
package app.common.core.asset;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.core.util.Logger;
import app.core.common.settings.AssetProvider;
import app.core.main.ApkPaths;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Read-only assets of a clone APK: the entries the clone task embedded at
 * ApkPaths.ASSET_ENTRY_PREFIX + type name + ApkPaths.ASSET_ENTRY_SUFFIX.
 */
public class ApkAssetProvider extends AssetProvider {
    public static final String TAG = ApkAssetProvider.class.getSimpleName();

    @Nullable
    private final String apkFilePath;

    public ApkAssetProvider(@Nullable String apkFilePath) {
        this.apkFilePath = apkFilePath;
    }

    /**
     * The type's enum constant name sits between the fixed prefix and suffix, so renaming a
     * constant changes which entry is looked up.
     */
    public static String getEntryName(AssetType type) {
        return ApkPaths.ASSET_ENTRY_PREFIX + type.name() + ApkPaths.ASSET_ENTRY_SUFFIX;
    }

    /**
     * The stream keeps the APK open until it is closed.
     */
    @Nullable
    @Override
    public InputStream getInputStream(AssetType type) {
        if (apkFilePath == null) {
            return null;
        }
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(apkFilePath);
            ZipEntry entry = zipFile.getEntry(getEntryName(type));
            if (entry == null) {
                // No stream will own the zip in this case, so it is closed before returning.
                zipFile.close();
                return null;
            }
            final ZipFile openZipFile = zipFile;
            return new FilterInputStream(zipFile.getInputStream(entry)) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        // The finally block closes the zip even when closing the entry stream
                        // throws.
                        openZipFile.close();
                    }
                }
            };
        } catch (IOException e) {
            Logger.error(TAG, e);
            // zipFile stays null when the ZipFile constructor threw, leaving nothing to close.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }
    }

    @NonNull
    @Override
    public OutputStream getOutputStream(AssetType type) {
        throw new UnsupportedOperationException("The assets of an APK file are read-only");
    }

    @Override
    public void deleteAsset(AssetType type) {
        throw new UnsupportedOperationException("The assets of an APK file are read-only");
    }
}
