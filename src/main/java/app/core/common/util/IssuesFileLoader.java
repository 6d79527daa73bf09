package app.core.common.util;

import android.content.Context;

import app.base.core.util.Logger;
import app.net.http.client.HttpPoster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Keeps a local copy of a downloaded file (issues.json): it downloads the URL into the target file,
 * and when that fails and no copy is there yet, copies the bundled asset instead. The Java system
 * property {@code appclones.server} redirects the download (see HttpPoster.resolve).
 */
public final class IssuesFileLoader {
    private static final String TAG = "IssuesFileLoader";
    /**
     * Applies separately to connecting and to each read; a slow but steady download is not cut off
     * after 15 s.
     */
    private static final int TIMEOUT_MS = 15000;

    private IssuesFileLoader() {
    }

    /**
     * Afterwards target holds the downloaded file, or the copy from before when the download
     * failed, or else the bundled asset.
     *
     * @throws IOException when the download failed, there was no copy and the asset could not be
     *                     copied
     */
    public static void loadFile(Context context, String url, File target, InputStream bundledAsset) throws IOException {
        try {
            // On success bundledAsset is not read, so the caller must still close it.
            download(url, target);
            return;
        } catch (IOException e) {
            // Only the exception's type: its message may name the URL, which is not to be printed.
            Logger.debug(TAG, "loadFile; download failed: " + e.getClass().getSimpleName()
                    + (target.exists() ? ", keeping the copy from before" : ", using the bundled file"));
        }
        // An existing copy always wins over the bundled file.
        if (!target.exists()) {
            FileUtils.copyInputStreamToFile(bundledAsset, target);
        }
    }

    /** Downloads into a temporary file beside target, then renames it, so target is never partial. */
    private static void download(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) HttpPoster.resolve(url).openConnection();
        // A fixed name in the same directory, e.g. issues.json.download, so the rename below stays
        // within one filesystem.
        File temp = new File(target.getPath() + ".download");
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            // Any status but 200, including 204 or 304, counts as a failed download.
            if (status != HttpURLConnection.HTTP_OK) {
                Logger.debug(TAG, "download; HTTP status " + status);
                throw new IOException("HTTP status " + status);
            }
            File dir = target.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    IOUtils.copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // renameTo can fail on some filesystems; the copy is the fallback, and it overwrites
            // target.
            if (!temp.renameTo(target)) {
                FileUtils.copyFile(temp, target);
            }
        } finally {
            // Runs on every path: after a rename the temp file is already gone, and after a
            // failure it holds partial data.
            FileUtils.deleteQuietly(temp);
            connection.disconnect();
        }
    }
}
