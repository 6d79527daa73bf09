package shared.clones.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.core.main.util.FileChooser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.List;

/**
 * File and folder pickers (see FileChooser) whose results can also be used as plain files, for
 * callers that read them with file APIs.
 */
public final class FilePickerUtils {
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    private FilePickerUtils() {
    }

    public static void pickFile(Fragment fragment, int requestCode, int titleRes, String extension) {
        FileChooser.openFile(fragment, requestCode, titleRes, extension);
    }

    /**
     * Lets the user pick a folder; with persistable set, the grant of the result can be kept.
     */
    public static void pickDirectory(Fragment fragment, int requestCode, int titleRes, boolean persistable) {
        FileChooser.openDirectoryChooser(fragment, requestCode, titleRes, persistable);
    }

    public static void createDocument(Activity activity, int requestCode, int titleRes, String fileName,
                                      String extension, String typeHint) {
        FileChooser.saveFile(activity, requestCode, titleRes, fileName, extension, typeHint);
    }

    public static OutputStream openOutputStream(Context context, Intent resultData) throws FileNotFoundException {
        return FileChooser.openOutputStream(context, resultData);
    }

    /**
     * The picked file or folder as a readable File: for a file: URI, or for a document or tree on
     * the primary shared storage. Null otherwise (the result's URI must then be used).
     */
    @Nullable
    public static File getSelectedFile(@Nullable Intent resultData) {
        Uri uri = resultData != null ? resultData.getData() : null;
        if (uri == null) {
            return null;
        }
        File file = null;
        if ("file".equals(uri.getScheme())) {
            file = uri.getPath() != null ? new File(uri.getPath()) : null;
        } else if ("content".equals(uri.getScheme()) && EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority())) {
            file = getPrimaryStorageFile(uri);
        }
        return file != null && file.canRead() ? file : null;
    }

    /**
     * Document ids of the external storage provider read "primary:&lt;relative path&gt;".
     */
    @Nullable
    private static File getPrimaryStorageFile(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String documentId;
        if (segments.size() >= 4 && "tree".equals(segments.get(0)) && "document".equals(segments.get(2))) {
            documentId = segments.get(3);
        } else if (segments.size() >= 2 && ("tree".equals(segments.get(0)) || "document".equals(segments.get(0)))) {
            documentId = segments.get(1);
        } else {
            return null;
        }
        int colon = documentId.indexOf(':');
        if (colon < 0 || !"primary".equalsIgnoreCase(documentId.substring(0, colon))) {
            return null;
        }
        String path = documentId.substring(colon + 1);
        File root = Environment.getExternalStorageDirectory();
        return path.isEmpty() ? root : new File(root, path);
    }
}
