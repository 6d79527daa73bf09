package app.core.main.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.base.core.util.Logger;

import com.ralralor.appclones.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Opens, saves and picks folders through the system document picker (Storage Access Framework).
 * A picker started from a Fragment returns its result to that fragment, one started from an
 * Activity to the activity.
 */
public final class FileChooser {
    public static final String TAG = FileChooser.class.getSimpleName();

    /**
     * Authority of the system's external storage document provider. getSelectedFile maps only its
     * URIs to File paths.
     */
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    public static final String MIME_TYPE_APK = "application/vnd.android.package-archive";
    public static final String MIME_TYPE_BINARY = "application/octet-stream";
    private static final String MIME_TYPE_ANY = "*/*";

    private FileChooser() {
    }

    /** Where a picker is started from and its result goes to. */
    private interface Starter {
        Context getContext();

        void startActivityForResult(Intent intent, int requestCode);
    }

    private static Starter of(final Fragment fragment) {
        return new Starter() {
            @Override
            public Context getContext() {
                // requireContext throws if the fragment is not attached.
                return fragment.requireContext();
            }

            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                fragment.startActivityForResult(intent, requestCode);
            }
        };
    }

    private static Starter of(final Activity activity) {
        return new Starter() {
            @Override
            public Context getContext() {
                return activity;
            }

            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                activity.startActivityForResult(intent, requestCode);
            }
        };
    }

    // ---------------------------------------------------------------------------------------------
    // open

    /**
     * Lets the user pick a file to open, offering the files of the extension's type.
     */
    public static void openFile(Fragment fragment, int requestCode, int titleRes, String extension) {
        openFile(of(fragment), requestCode, titleRes, new String[]{extension});
    }

    /**
     * Lets the user pick a file to open, offering the files of the extensions' types.
     */
    public static void openFile(Activity activity, int requestCode, int titleRes, String[] extensions) {
        openFile(of(activity), requestCode, titleRes, extensions);
    }

    private static void openFile(Starter starter, int requestCode, int titleRes, String[] extensions) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        setTypes(intent, extensions);
        try {
            starter.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // no document picker: any app that can hand out content
            Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
            getContent.addCategory(Intent.CATEGORY_OPENABLE);
            setTypes(getContent, extensions);
            Context context = starter.getContext();
            starter.startActivityForResult(Intent.createChooser(getContent, context.getString(titleRes)), requestCode);
        }
    }

    /**
     * Opens the file picked in the result.
     */
    public static InputStream openInputStream(Context context, Intent resultData) throws FileNotFoundException {
        Uri uri = getUri(resultData);
        // ContentResolver.openInputStream can return null; that case becomes FileNotFoundException
        // like a missing file.
        InputStream is = context.getContentResolver().openInputStream(uri);
        if (is == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        return is;
    }

    // ---------------------------------------------------------------------------------------------
    // save

    /**
     * Lets the user choose where to save a new file, proposing defaultFileName. typeHint (an
     * extension or a MIME type) gives the file's type.
     */
    public static void saveFile(Fragment fragment, int requestCode, int titleRes, String defaultFileName,
                                String extension, String typeHint) {
        saveFile(of(fragment), requestCode, titleRes, defaultFileName, extension, typeHint);
    }

    /**
     * Same as {@link #saveFile(Fragment, int, int, String, String, String)}, with the result going
     * to the activity.
     */
    public static void saveFile(Activity activity, int requestCode, int titleRes, String defaultFileName,
                                String extension, String typeHint) {
        saveFile(of(activity), requestCode, titleRes, defaultFileName, extension, typeHint);
    }

    private static void saveFile(Starter starter, int requestCode, int titleRes, String defaultFileName,
                                 String extension, String typeHint) {
        // A hint containing "/" is taken as a MIME type, otherwise as an extension. Example:
        // "text/csv" is kept, "apk" gives MIME_TYPE_APK, and an unknown hint falls back to the
        // extension and then to MIME_TYPE_BINARY.
        String mimeType = typeHint != null && typeHint.contains("/") ? typeHint : getMimeType(typeHint);
        if (mimeType == null) {
            mimeType = getMimeType(extension);
        }
        String fileName = defaultFileName;
        // The extension is appended only when it is missing, ignoring case: "backup" with "jks"
        // becomes "backup.jks", while "Backup.JKS" stays as it is.
        if (extension != null && fileName != null
                && !fileName.toLowerCase(Locale.ENGLISH).endsWith("." + extension.toLowerCase(Locale.ENGLISH))) {
            fileName += "." + extension;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType != null ? mimeType : MIME_TYPE_BINARY);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        start(starter, intent, requestCode, titleRes);
    }

    /**
     * Opens the file chosen in the result for writing, replacing its content.
     */
    public static OutputStream openOutputStream(Context context, Intent resultData) throws FileNotFoundException {
        Uri uri = getUri(resultData);
        OutputStream os;
        try {
            // "wt" truncates, so shorter new content does not leave old bytes at the end. Plain
            // "w" is the fallback for providers that reject "wt", and it may not truncate.
            os = context.getContentResolver().openOutputStream(uri, "wt");
        } catch (FileNotFoundException | IllegalArgumentException | UnsupportedOperationException e) {
            // providers without truncate mode
            os = context.getContentResolver().openOutputStream(uri, "w");
        }
        if (os == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        return os;
    }

    // ---------------------------------------------------------------------------------------------
    // folders

    /**
     * Lets the user pick a folder; the read and write grant of the result can be made persistable.
     */
    public static void openDirectoryChooser(Activity activity, int requestCode, int titleRes) {
        openDirectory(of(activity), requestCode, titleRes, true);
    }

    /**
     * Lets the user pick a folder; with persistable set, the result's grant can be kept with
     * ContentResolver.takePersistableUriPermission.
     */
    public static void openDirectoryChooser(Fragment fragment, int requestCode, int titleRes, boolean persistable) {
        openDirectory(of(fragment), requestCode, titleRes, persistable);
    }

    private static void openDirectory(Starter starter, int requestCode, int titleRes, boolean persistable) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        if (persistable) {
            // Without this flag the grant cannot be kept with takePersistableUriPermission and
            // ends with the receiving component.
            flags |= Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
        }
        intent.addFlags(flags);
        start(starter, intent, requestCode, titleRes);
    }

    /**
     * The folder of the result when it is a plain file path (file: URI), else null; a document
     * tree is then in the result's data URI.
     */
    @Nullable
    public static File getSelectedFolder(@Nullable Intent resultData) {
        Uri uri = resultData != null ? resultData.getData() : null;
        if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null) {
            return new File(uri.getPath());
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------

    private static void start(Starter starter, Intent intent, int requestCode, int titleRes) {
        try {
            starter.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, e);
            Context context = starter.getContext();
            // The picker's title is formatted into the message, so the user sees which picker is
            // missing.
            Toast.makeText(context, context.getString(R.string.file_picker_not_available, context.getString(titleRes)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static Uri getUri(@Nullable Intent resultData) throws FileNotFoundException {
        Uri uri = resultData != null ? resultData.getData() : null;
        if (uri == null) {
            throw new FileNotFoundException("No file chosen");
        }
        return uri;
    }

    /**
     * Offers the files of the extensions' MIME types, plus untyped binary files (providers often
     * do not know key store or APK types); everything when no type is known.
     */
    private static void setTypes(Intent intent, String[] extensions) {
        List<String> mimeTypes = new ArrayList<>();
        if (extensions != null) {
            for (String extension : extensions) {
                String mimeType = getMimeType(extension);
                // Extensions sharing a MIME type are listed once; extensions with no known type
                // are skipped.
                if (mimeType != null && !mimeTypes.contains(mimeType)) {
                    mimeTypes.add(mimeType);
                }
            }
        }
        // With no known type nothing is filtered and every file is offered.
        if (mimeTypes.isEmpty()) {
            intent.setType(MIME_TYPE_ANY);
            return;
        }
        if (!mimeTypes.contains(MIME_TYPE_BINARY)) {
            mimeTypes.add(MIME_TYPE_BINARY);
        }
        intent.setType(MIME_TYPE_ANY);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
    }

    @Nullable
    static String getMimeType(@Nullable String extension) {
        if (extension == null) {
            return null;
        }
        // Locale.ENGLISH keeps locale case rules, such as the Turkish dotless i, from changing the
        // extension.
        String ext = extension.toLowerCase(Locale.ENGLISH);
        switch (ext) {
            case "apk":
                return MIME_TYPE_APK;
            case "jks":
                return "application/x-java-keystore";
            case "p12":
            case "pfx":
                return "application/x-pkcs12";
            // These key store formats have no type of their own here, so they map to plain binary.
            case "bks":
            case "keystore":
                return MIME_TYPE_BINARY;
            case "txt":
                return "text/plain";
            case "json":
                return "application/json";
            default:
                // Unknown extensions give null from MimeTypeMap.
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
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
        // A file that cannot be read, for example without storage access, gives null so the caller
        // uses the URI instead.
        return file != null && file.canRead() ? file : null;
    }

    /**
     * Document ids of the external storage provider read "primary:&lt;relative path&gt;".
     */
    @Nullable
    private static File getPrimaryStorageFile(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String documentId;
        // Segments ["tree", "primary:Download", "document", "primary:Download/a.apk"] give the
        // document id "primary:Download/a.apk"; a plain tree or document URI has its id in segment
        // 1.
        if (segments.size() >= 4 && "tree".equals(segments.get(0)) && "document".equals(segments.get(2))) {
            documentId = segments.get(3);
        } else if (segments.size() >= 2 && ("tree".equals(segments.get(0)) || "document".equals(segments.get(0)))) {
            documentId = segments.get(1);
        } else {
            return null;
        }
        int colon = documentId.indexOf(':');
        // Only the primary volume maps to a path, compared ignoring case; ids of other volumes
        // give null.
        if (colon < 0 || !"primary".equalsIgnoreCase(documentId.substring(0, colon))) {
            return null;
        }
        String path = documentId.substring(colon + 1);
        File root = Environment.getExternalStorageDirectory();
        // "primary:" with an empty path is the storage root itself.
        return path.isEmpty() ? root : new File(root, path);
    }
}
