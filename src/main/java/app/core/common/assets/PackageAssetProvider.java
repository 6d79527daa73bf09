/*
 * Each asset type is kept as one file, in a folder for the package or, when a clone number is
 * given, in a numbered subfolder of it. Reading a missing file gives null, writing creates the
 * folder first, and a clone-number change moves each type's file from the old folder to the new
 * one.
 */
package app.core.common.assets;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.core.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Assets of one package's clone settings, kept as files
 * {@code filesDir/<root>/<packageName>[/<cloneNumber>]/<TYPE>.asset}. Without a clone number the
 * package-wide set is used.
 */
public class PackageAssetProvider extends CloneNumberAssetProvider {
    public static final String TAG = PackageAssetProvider.class.getSimpleName();

    public static final String ROOT_DIR_NAME = "assets";
    public static final String FILE_EXTENSION_ASSET = ".asset";

    /**
     * Fixed at construction; the instance's own cloneNumber picks the folder for reads, writes and
     * deletes, while onCloneNumberChanged uses the two numbers it is passed.
     */
    private final File packageDir;
    @Nullable
    private final Integer cloneNumber;

    public PackageAssetProvider(Context context, String packageName, @Nullable Integer cloneNumber) {
        this(context, ROOT_DIR_NAME, packageName, cloneNumber);
    }

    protected PackageAssetProvider(Context context, String rootDirName, String packageName,
                                   @Nullable Integer cloneNumber) {
        if (packageName == null) {
            throw new IllegalArgumentException("packageName is null");
        }
        File rootDir = new File(context.getFilesDir(), rootDirName);
        this.packageDir = new File(rootDir, packageName);
        this.cloneNumber = cloneNumber;
    }

    /**
     * With cloneNumber 3 the folder is packageDir/3, so LAUNCHER_ICON lives at
     * packageDir/3/LAUNCHER_ICON.asset; with null the shared set sits directly in packageDir,
     * beside the numbered subfolders.
     */
    private File getDir(@Nullable Integer cloneNumber) {
        return cloneNumber != null ? new File(packageDir, Integer.toString(cloneNumber)) : packageDir;
    }

    private File getFile(@Nullable Integer cloneNumber, AssetType type) {
        return new File(getDir(cloneNumber), type.name() + FILE_EXTENSION_ASSET);
    }

    @Nullable
    @Override
    public InputStream getInputStream(AssetType type) {
        File file = getFile(cloneNumber, type);
        // A file that is absent, or a directory of that name, reads as no asset; the catch covers
        // a file that goes away between this check and the open.
        if (!file.isFile()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Logger.error(TAG, e);
            return null;
        }
    }

    @NonNull
    @Override
    public OutputStream getOutputStream(AssetType type) throws FileNotFoundException {
        File file = getFile(cloneNumber, type);
        File dir = file.getParentFile();
        // Folders are made only on first write; FileOutputStream truncates an existing file, so
        // what is written replaces the old asset.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new FileNotFoundException("Cannot create " + dir);
        }
        return new FileOutputStream(file);
    }

    @Override
    public void deleteAsset(AssetType type) {
        FileUtils.deleteQuietly(getFile(cloneNumber, type));
    }

    @Override
    public void onCloneNumberChanged(@Nullable Integer oldCloneNumber, @Nullable Integer newCloneNumber) {
        // Both null or equal means the same folder; going on would delete the target, which is the
        // source itself, and lose every asset.
        if (oldCloneNumber == null ? newCloneNumber == null : oldCloneNumber.equals(newCloneNumber)) {
            return;
        }
        for (AssetType type : AssetType.values()) {
            File source = getFile(oldCloneNumber, type);
            File target = getFile(newCloneNumber, type);
            // The target is cleared for every type, even when the source lacks it, so the new
            // number ends up with exactly the old one's assets; Commons IO moveFile also refuses
            // an existing destination.
            FileUtils.deleteQuietly(target);
            if (!source.isFile()) {
                continue;
            }
            try {
                FileUtils.moveFile(source, target);
            } catch (IOException e) {
                Logger.error(TAG, e);
            }
        }
    }
}
