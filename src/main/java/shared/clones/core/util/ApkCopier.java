/*
 * Validates the URI scheme, then streams the source into a temp file in the APKs folder, through
 * download or copyLocal for http(s) or file/content URIs. Both paths end in write, which turns
 * byte counts into percents for the listener. The finished temp file is read as an archive by
 * PackageManager for its package name, version code and label, then renamed to its final name and
 * given a properties file. The temp file is deleted in the finally block whatever happens, and
 * every failure that copy reports is a CopyException with an ErrorCode.
 */
package shared.clones.core.util;

import app.base.core.util.Logger;
import app.core.main.ApkPaths;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Copies an APK from a file or content URI, or downloads it from an http(s) URL, into the
 * original APKs folder (ApkPaths.getApksDir) as "&lt;package&gt;-&lt;versionCode&gt;.apk", with
 * its properties file holding the app's label ("applicationLabel").
 */
public class ApkCopier {
    public static final String TAG = ApkCopier.class.getSimpleName();

    public enum ErrorCode {
        INVALID_URI, DOWNLOAD_FAILED, COPY_FAILED, NOT_AN_APK
    }

    public static class CopyException extends Exception {
        public final ErrorCode errorCode;

        public CopyException(ErrorCode errorCode, String message, Throwable cause) {
            super(message, cause);
            this.errorCode = errorCode;
        }
    }

    public interface ProgressListener {
        /**
         * @param percent 0..100; stays 0 while the size is unknown
         */
        void onProgress(int percent);
    }

    private final Context context;

    public ApkCopier(Context context) {
        this.context = context.getApplicationContext();
    }

    public static boolean isDownload(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /**
     * @return the package name of the copied APK
     */
    public String copy(Uri uri, ProgressListener listener) throws CopyException {
        String scheme = uri.getScheme();
        // A URI with no scheme, or a scheme other than http, https, file or content, fails at once
        // with INVALID_URI, and the URI text becomes the message.
        if (scheme == null || !(isDownload(uri) || "file".equals(scheme) || "content".equals(scheme))) {
            throw new CopyException(ErrorCode.INVALID_URI, String.valueOf(uri), null);
        }
        File dir = ApkPaths.getApksDir(context);
        // The temp file sits in the same folder as the final APK, so the later renameTo moves it
        // within one directory; the nanoTime suffix gives copies started at different moments
        // different temp names.
        File tmpFile = new File(dir, "copy-" + System.nanoTime() + ".tmp");
        try {
            if (isDownload(uri)) {
                download(uri, tmpFile, listener);
            } else {
                copyLocal(uri, tmpFile, listener);
            }

            PackageManager packageManager = context.getPackageManager();
            // getPackageArchiveInfo returns null for a file it cannot parse as an APK, which is
            // reported as NOT_AN_APK.
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(tmpFile.getPath(), 0);
            if (packageInfo == null || packageInfo.packageName == null) {
                throw new CopyException(ErrorCode.NOT_AN_APK, String.valueOf(uri), null);
            }
            // The package name stands in as the label when no label can be loaded.
            String label = packageInfo.packageName;
            if (packageInfo.applicationInfo != null) {
                // loadLabel reads the label from the APK at these paths, so they must point at the
                // temp file before it is called.
                packageInfo.applicationInfo.sourceDir = tmpFile.getPath();
                packageInfo.applicationInfo.publicSourceDir = tmpFile.getPath();
                try {
                    CharSequence loaded = packageInfo.applicationInfo.loadLabel(packageManager);
                    // An empty loaded label is ignored, leaving the package name.
                    if (loaded != null && loaded.length() > 0) {
                        label = loaded.toString();
                    }
                } catch (Exception e) {
                    // A label failure is only logged; the copy still succeeds with the package
                    // name as label.
                    Logger.error(TAG, e);
                }
            }

            // For example, package "org.sample.app" with versionCode 42 becomes
            // "org.sample.app-42.apk", so a second copy of the same version replaces the first.
            File apkFile = new File(dir, packageInfo.packageName + "-" + packageInfo.versionCode + ".apk");
            // Any file already at that name is removed first, because renameTo may fail when the
            // target exists.
            FileUtils.deleteQuietly(apkFile);
            if (!tmpFile.renameTo(apkFile)) {
                throw new CopyException(ErrorCode.COPY_FAILED, "Cannot write " + apkFile, null);
            }
            Properties properties = new Properties();
            properties.setProperty("applicationLabel", label);
            try (OutputStream out = new FileOutputStream(ApkPaths.getPropertiesFile(apkFile))) {
                properties.store(out, null);
            } catch (IOException e) {
                // Failing to write the properties file is only logged; the APK stays in place and
                // copy still returns the package name.
                Logger.error(TAG, e);
            }
            return packageInfo.packageName;
        } finally {
            // After a successful rename the temp path no longer exists, so this only removes a
            // partial or rejected file.
            FileUtils.deleteQuietly(tmpFile);
        }
    }

    private void copyLocal(Uri uri, File target, ProgressListener listener) throws CopyException {
        // Size -1 means unknown; write then reports 0 until the final 100.
        long size = -1;
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            // File.length returns 0 for a missing file, which write also treats as an unknown
            // size.
            size = new File(uri.getPath()).length();
        } else {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE},
                    null, null, null)) {
                // A row with a null size column leaves the size unknown; a failed query is only
                // logged.
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    size = cursor.getLong(0);
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        // The content resolver opens file URIs as well as content URIs; a null stream and a
        // SecurityException both end as COPY_FAILED.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            write(in, size, target, listener);
        } catch (IOException | SecurityException e) {
            throw new CopyException(ErrorCode.COPY_FAILED, e.getMessage(), e);
        }
    }

    private static void download(Uri uri, File target, ProgressListener listener) throws CopyException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            // Any status outside 200..299 fails as DOWNLOAD_FAILED with a message such as "HTTP
            // 404 Not Found".
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                // getContentLength returns -1 when the server sends no length, so progress then
                // stays at 0 until the end.
                write(in, connection.getContentLength(), target, listener);
            }
        } catch (IOException e) {
            throw new CopyException(ErrorCode.DOWNLOAD_FAILED, e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void write(InputStream in, long size, File target, ProgressListener listener) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long done = 0;
        int lastPercent = -1;
        try (OutputStream out = new FileOutputStream(target)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                // Computed in long to avoid overflow; for a size of 1,000,000 bytes after 655,360
                // bytes, 65,536,000 / 1,000,000 gives 65. The cap keeps the value at 100 when more
                // bytes arrive than the size announced.
                int percent = size > 0 ? (int) Math.min(100, done * 100 / size) : 0;
                // The listener hears only changed values, at most 101 calls, rather than one per
                // 64 KiB read.
                if (percent != lastPercent) {
                    listener.onProgress(percent);
                    lastPercent = percent;
                }
            }
        }
        // The closing 100 is sent even when the size was unknown, so the bar completes; it may
        // repeat a 100 already sent.
        listener.onProgress(100);
    }
}
