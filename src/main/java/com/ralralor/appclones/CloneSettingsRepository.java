/*
 * Stores named clone-settings bundles on disk under filesDir/settings/<name>, each with a
 * clone.settings file and one <AssetType>.asset file per saved asset. Directory names serve as
 * bundle names, and listCloneSettings filters them by prefix. loadCloneSettings reads the settings
 * file and returns a read-only AssetProvider that opens asset files only when asked.
 * saveCloneSettings replaces a directory's contents, or deletes it when the bundle is null. The
 * methods that touch one bundle are synchronized on the shared instance.
 */
package com.ralralor.appclones;

import app.base.core.util.Logger;
import app.core.main.ApkPaths;
import app.core.common.settings.AssetProvider;
import app.core.main.asset.CloneSettingsBundle;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class CloneSettingsRepository {

    public static final String TAG = CloneSettingsRepository.class.getSimpleName();
    public static final String NAME_DEFAULT = "DEFAULT";
    public static final String PREFIX_DEFAULT = NAME_DEFAULT + "_";
    public static final String NAME_CLIPBOARD = "CLIPBOARD";
    public static final String PREFIX_CUSTOM = "CUSTOM_";

    public static final String FILE_NAME_CLONE_SETTINGS = "clone.settings";
    public static final String FILE_EXTENSION_ASSET = ".asset";

    @SuppressLint("StaticFieldLeak")
    public static CloneSettingsRepository sInstance;

    /**
     * Keeps the application context, so the shared instance does not hold on to the Activity it
     * was first asked from.
     */
    public static CloneSettingsRepository getInstance(Context context) {
        if (sInstance == null) {
            context = context.getApplicationContext();
            sInstance = new CloneSettingsRepository(context);
        }
        return sInstance;
    }

    public final Context mContext;

    public CloneSettingsRepository(Context context) {
        mContext = context;
    }

    @NonNull
    private File getSettingsDirectory() {
        final File filesDir = mContext.getFilesDir();
        return new File(filesDir, "settings");
    }

    @NonNull
    private File getSettingsDirectory(@NonNull String name) {
        return new File(getSettingsDirectory(), name);
    }

    /**
     * Only the settings file counts; a directory holding just asset files reports false.
     */
    public synchronized boolean hasCloneSettings(@NonNull String name) {
        final File settingsDirectory = getSettingsDirectory(name);
        return new File(settingsDirectory, FILE_NAME_CLONE_SETTINGS).exists();
    }

    /**
     * Only subdirectories count, sorted by name. On an error it logs and returns what was
     * collected so far, and a missing settings root gives an empty list.
     */
    public List<String> listCloneSettings(String prefix) {
        final List<String> result = new ArrayList<>();
        try {
            final File[] files = getSettingsDirectory().listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.isDirectory()) {
                        continue;
                    }
                    final String name = file.getName();
                    if (name.startsWith(prefix)) {
                        result.add(name);
                    }
                }
            }
            Collections.sort(result);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return result;
    }

    /**
     * Returns null when no settings file exists. The settings stream is closed before returning,
     * while asset streams from the provider are opened per call and must be closed by the caller.
     */
    @Nullable
    public synchronized CloneSettingsBundle loadCloneSettings(@NonNull String name) throws FileNotFoundException {
        final File settingsDirectory = getSettingsDirectory(name);
        final File cloneSettingsFile = new File(settingsDirectory, FILE_NAME_CLONE_SETTINGS);
        if (!cloneSettingsFile.exists()) {
            return null;
        }

        final FileInputStream is = new FileInputStream(cloneSettingsFile);
        try {
            final AssetProvider assets = new AssetProvider() {
                @Nullable
                @Override
                public InputStream getInputStream(AssetType type) {
                    // A missing asset file makes FileInputStream throw, which is turned into null
                    // meaning "no asset of this type".
                    try {
                        final File assetFile = new File(settingsDirectory, type.name() + FILE_EXTENSION_ASSET);
                        return new FileInputStream(assetFile);

                    } catch (Exception ignored) {
                        return null;
                    }
                }

                @NonNull
                @Override
                public OutputStream getOutputStream(AssetType type) {
                    throw new UnsupportedOperationException("Not supported");
                }

                @Override
                public void deleteAsset(AssetType type) {
                    throw new UnsupportedOperationException("Not supported");
                }
            };
            final CloneSettings cloneSettings = ApkPaths.readCloneSettings(is);
            return new CloneSettingsBundle(cloneSettings, assets);

        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * A null bundle deletes the whole named directory. Otherwise the directory is rebuilt from
     * scratch, so assets the bundle lacks do not linger from an earlier save.
     */
    public synchronized void saveCloneSettings(@NonNull String name, @Nullable CloneSettingsBundle cloneSettingsBundle) throws IOException {
        final File settingsDirectory = getSettingsDirectory(name);
        if (cloneSettingsBundle != null) {
            // The asset streams are opened before the directory is emptied, so a bundle loaded
            // from this same directory still has its assets to copy.
            final Map<AssetProvider.AssetType, InputStream> inputStreams = new EnumMap<>(AssetProvider.AssetType.class);
            for (AssetProvider.AssetType assetType : AssetProvider.AssetType.values()) {
                inputStreams.put(assetType, cloneSettingsBundle.assetProvider.getInputStream(assetType));
            }
            settingsDirectory.mkdirs();
            // Emptying rather than deleting keeps the directory that mkdirs just ensured exists.
            FileUtils.cleanDirectory(settingsDirectory);

            final File cloneSettingsFile = new File(settingsDirectory, FILE_NAME_CLONE_SETTINGS);
            final FileOutputStream fos = new FileOutputStream(cloneSettingsFile);
            try {
                ApkPaths.writeCloneSettings(cloneSettingsBundle.cloneSettings, fos);
            } finally {
                IOUtils.closeQuietly(fos);
            }

            // assets
            for (AssetProvider.AssetType assetType : AssetProvider.AssetType.values()) {
                final InputStream inputStream = inputStreams.get(assetType);
                // A null stream writes no file, so a later load returns null for that asset type.
                if (inputStream != null) {
                    try {
                        final File assetFile = new File(settingsDirectory, assetType.name() + FILE_EXTENSION_ASSET);
                        FileUtils.copyInputStreamToFile(inputStream, assetFile);
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                    }
                }
            }
        } else {
            FileUtils.deleteDirectory(settingsDirectory);
        }
    }
}
