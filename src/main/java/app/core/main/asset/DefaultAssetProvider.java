package app.core.main.asset;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.common.settings.AssetProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Assets held in memory. It starts empty, which makes it the neutral source for the built-in
 * default settings: copying from it clears a provider's assets.
 */
public class DefaultAssetProvider extends AssetProvider {
    private final Map<AssetType, byte[]> assets = new EnumMap<>(AssetType.class);

    @Nullable
    @Override
    public synchronized InputStream getInputStream(AssetType type) {
        byte[] data = assets.get(type);
        // Each call gets a fresh stream over the stored array. The result is null when the type
        // has no asset.
        return data != null ? new ByteArrayInputStream(data) : null;
    }

    /**
     * The written bytes become the asset when the stream is closed.
     */
    @NonNull
    @Override
    public OutputStream getOutputStream(final AssetType type) {
        return new ByteArrayOutputStream() {
            private boolean closed;

            @Override
            public void close() {
                // close() may be called more than once. Only the first call stores the bytes, so
                // anything written after it is not saved.
                if (!closed) {
                    closed = true;
                    // The lock is on the provider, not the stream, so this put is serialized with
                    // getInputStream and deleteAsset on the shared EnumMap.
                    synchronized (DefaultAssetProvider.this) {
                        assets.put(type, toByteArray());
                    }
                }
            }
        };
    }

    @Override
    public synchronized void deleteAsset(AssetType type) {
        assets.remove(type);
    }
}
