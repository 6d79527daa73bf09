/*
 * Turns the selected list items into a map of unique file names to APK files on disk, then either
 * saves or shares them. Saving is split over two calls: onSave keeps the map and opens a picker,
 * and onActivityResult takes the map back and copies the files on a worker thread. Sharing copies
 * the files into the share folder on a worker thread, then posts the send intent or a failure
 * toast through mHandler. Subclasses load the list and may turn either action off.
 */
package app.common.core.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import app.base.core.util.Logger;
import app.common.core.install.ApkInstaller;
import app.core.main.ui.ThemeHelper;
import app.core.main.util.FileChooser;

import base.cloner.app.AppInfoHolder;

import com.ralralor.appclones.R;
import com.ralralor.appclones.fragment.MyMasterFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;


/**
 * A master list whose items are APK files or apps with one: it saves and shares their APKs. One
 * APK is saved through a save-as picker, several into a picked folder; sharing copies them to the
 * share folder first.
 */
public abstract class AppListFragment extends MyMasterFragment {
    public static final String TAG = AppListFragment.class.getSimpleName();

    /**
     * Both codes lead to onActivityResult; 1001 means the picker returned one target document,
     * 1002 a folder.
     */
    public static final int REQUEST_CODE_SAVE_APK = 1001;
    public static final int REQUEST_CODE_SAVE_APKS = 1002;

    /** The APK files waiting for the picker's answer, by the file name to save them under. */
    private Map<String, File> mPendingSaveFiles;

    /**
     * Whether the items' APKs can be saved.
     */
    public boolean allowSave() {
        return true;
    }

    /**
     * Whether the items' APKs can be shared.
     */
    public boolean allowShare() {
        return true;
    }

    /**
     * The loading itself is done by the subclasses, which call this first.
     */
    @Override
    public void updateData() {
        Logger.debug(TAG, "updateData; " + getClass().getSimpleName());
    }

    /**
     * Saves the items' APK files: one through a save-as picker, several into a picked folder.
     */
    public void onSave(Collection<AppInfoHolder> items) {
        Activity activity = getActivity();
        if (activity == null || !allowSave()) {
            return;
        }
        // An empty map, for example when every item is a header or lacks a source path, ends the
        // action without any message.
        Map<String, File> files = getApkFiles(activity, items);
        if (files.isEmpty()) {
            return;
        }
        // Kept in a field because the picker answers later in onActivityResult; calling onSave
        // again before that answer replaces the map.
        mPendingSaveFiles = files;
        if (files.size() == 1) {
            String fileName = files.keySet().iterator().next();
            FileChooser.saveFile(this, REQUEST_CODE_SAVE_APK, R.string.save, fileName, "apk", "apk");
        } else {
            FileChooser.openDirectoryChooser(this, REQUEST_CODE_SAVE_APKS, R.string.save, false);
        }
    }

    /**
     * Shares the items' APK files (copied to the share folder, off the main thread).
     */
    public void onShare(Collection<AppInfoHolder> items) {
        final Activity activity = getActivity();
        if (activity == null || !allowShare()) {
            return;
        }
        final Map<String, File> files = getApkFiles(activity, items);
        if (files.isEmpty()) {
            return;
        }
        // Copying can be slow for large APKs, so it runs on its own thread; any failure aborts the
        // whole share and no partial list is sent.
        new Thread("Share APKs") {
            @Override
            public void run() {
                final List<File> sharedFiles = new ArrayList<>();
                try {
                    for (Map.Entry<String, File> entry : files.entrySet()) {
                        // Each copy takes its unique name from the map, so two apps with the same
                        // file name reach the share target as distinct files.
                        File sharedFile = ThemeHelper.createFile(activity, entry.getKey());
                        FileUtils.copyFile(entry.getValue(), sharedFile);
                        sharedFiles.add(sharedFile);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    mHandler.post(() -> showShareFailedToast(activity));
                    return;
                }
                // Both the send intent and the failure toast are posted through mHandler rather
                // than started from this worker thread.
                mHandler.post(() -> share(activity, sharedFiles));
            }
        }.start();
    }

    private void share(Activity activity, List<File> files) {
        try {
            // One file uses the single-file share helper; two or more go out as one
            // ACTION_SEND_MULTIPLE with a content URI per file.
            if (files.size() == 1) {
                ThemeHelper.shareFile(activity, files.get(0), FileChooser.MIME_TYPE_APK);
                return;
            }
            // The authority is the app package plus the installer's suffix, so the files must lie
            // where that FileProvider serves from, or getUriForFile throws and the failure toast
            // is shown.
            String authority = activity.getPackageName() + ApkInstaller.FILE_PROVIDER_AUTHORITY_SUFFIX;
            ArrayList<Uri> uris = new ArrayList<>();
            for (File file : files) {
                uris.add(FileProvider.getUriForFile(activity, authority, file));
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType(FileChooser.MIME_TYPE_APK);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, activity.getString(R.string.share));
            // The grant is added to the chooser too, so the target picked from it can read the
            // URIs.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(chooser);
        } catch (Exception e) {
            Logger.error(TAG, e);
            showShareFailedToast(activity);
        }
    }

    private static void showShareFailedToast(Activity activity) {
        try {
            ThemeHelper.showToast(activity, R.string.a_problem_has_occurred, true);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SAVE_APK || requestCode == REQUEST_CODE_SAVE_APKS) {
            Map<String, File> files = mPendingSaveFiles;
            // Cleared first so that a cancelled or failed picker leaves no map for a later result
            // to pick up.
            mPendingSaveFiles = null;
            Activity activity = getActivity();
            // A cancelled picker, missing result data or a detached fragment ends here without a
            // toast.
            if (resultCode == Activity.RESULT_OK && files != null && data != null && activity != null) {
                saveFiles(activity, files, data, requestCode == REQUEST_CODE_SAVE_APKS);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void saveFiles(final Activity activity, final Map<String, File> files, final Intent data,
                           final boolean toFolder) {
        // The application context is used for opening streams; the activity is kept only for the
        // result toast.
        final Context context = activity.getApplicationContext();
        new Thread("Save APKs") {
            @Override
            public void run() {
                boolean success = false;
                try {
                    if (toFolder) {
                        saveToFolder(context, files, data);
                    } else {
                        OutputStream os = FileChooser.openOutputStream(context, data);
                        try {
                            // Save-as is chosen only when the map holds one entry, so the first
                            // value is the whole set.
                            copy(files.values().iterator().next(), os);
                        } finally {
                            IOUtils.closeQuietly(os);
                        }
                    }
                    success = true;
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                // success stays false when any step threw, including a folder save that stopped
                // after earlier files were already written.
                final boolean saved = success;
                mHandler.post(() -> showResultToast(activity, saved));
            }
        }.start();
    }

    /**
     * Into a folder given as a path when it can be used as one, else as a document tree.
     */
    private static void saveToFolder(Context context, Map<String, File> files, Intent data) throws Exception {
        File dir = FileChooser.getSelectedFile(data);
        // The picked result is used as a plain path only when it is an existing writable
        // directory; otherwise the data URI is treated as a document tree.
        if (dir != null && dir.isDirectory() && dir.canWrite()) {
            for (Map.Entry<String, File> entry : files.entrySet()) {
                FileUtils.copyFile(entry.getValue(), new File(dir, entry.getKey()));
            }
            return;
        }
        Uri treeUri = data.getData();
        DocumentFile folder = treeUri != null ? DocumentFile.fromTreeUri(context, treeUri) : null;
        if (folder == null) {
            throw new IllegalStateException("No folder chosen");
        }
        for (Map.Entry<String, File> entry : files.entrySet()) {
            // A document with the same name is deleted first so the new one can be created under
            // exactly that name.
            DocumentFile existing = folder.findFile(entry.getKey());
            if (existing != null) {
                existing.delete();
            }
            DocumentFile document = folder.createFile(FileChooser.MIME_TYPE_APK, entry.getKey());
            if (document == null) {
                throw new IllegalStateException("Cannot create " + entry.getKey());
            }
            // Each per-file failure throws and stops the loop; files already copied stay in the
            // folder.
            OutputStream os = context.getContentResolver().openOutputStream(document.getUri());
            if (os == null) {
                throw new IllegalStateException("Cannot write " + document.getUri());
            }
            try {
                copy(entry.getValue(), os);
            } finally {
                IOUtils.closeQuietly(os);
            }
        }
    }

    private static void copy(File file, OutputStream os) throws Exception {
        InputStream is = new FileInputStream(file);
        try {
            IOUtils.copy(is, os);
            // Flushing inside the try lets write errors surface as exceptions, since the caller
            // closes the output stream quietly.
            os.flush();
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    private static void showResultToast(Activity activity, boolean success) {
        try {
            ThemeHelper.showToast(activity, success ? R.string.app_save_successful : R.string.app_could_not_save_app, !success);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * The APK files of the items (headers and items without a file left out, each file once),
     * by the file name they are saved and shared under.
     */
    @NonNull
    private static Map<String, File> getApkFiles(Context context, Collection<AppInfoHolder> items) {
        // A LinkedHashMap keeps the items' order, which is the order the files are copied and
        // shared in.
        Map<String, File> files = new LinkedHashMap<>();
        // paths drops a later item pointing to an APK already taken, judged by publicSourceDir.
        Set<String> paths = new HashSet<>();
        for (AppInfoHolder item : items) {
            ApplicationInfo applicationInfo = item.getApplicationInfo(context);
            if (applicationInfo == null || applicationInfo.publicSourceDir == null
                    || !paths.add(applicationInfo.publicSourceDir)) {
                continue;
            }
            String fileName = item.getFileName(context);
            String uniqueName = fileName;
            for (int i = 2; files.containsKey(uniqueName); i++) {
                // The name loses its last four characters, taken to be ".apk", and gets a counter:
                // with "app.apk" taken, the next becomes "app_2.apk", then "app_3.apk".
                uniqueName = fileName.substring(0, fileName.length() - ".apk".length()) + "_" + i + ".apk";
            }
            files.put(uniqueName, new File(applicationInfo.publicSourceDir));
        }
        return files;
    }
}
