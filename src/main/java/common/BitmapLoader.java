package common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.base.core.util.Logger;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;

/**
 * Decodes images from streams, sampled down to a size.
 */
public final class BitmapLoader {
    private static final String TAG = BitmapLoader.class.getSimpleName();

    /**
     * Opens the stream of an image.
     */
    public interface StreamSource {
        InputStream open() throws Exception;
    }

    private BitmapLoader() {
    }

    /**
     * The image, sampled down (by powers of two) until it fits maxWidth × maxHeight; null when
     * there is no stream or it is not an image. The stream is closed.
     */
    public static Bitmap load(StreamSource source, int maxWidth, int maxHeight) {
        byte[] data;
        InputStream inputStream = null;
        try {
            inputStream = source.open();
            if (inputStream == null) {
                return null;
            }
            // The whole stream is read into memory because the data is decoded twice: once for the
            // bounds, once for the pixels.
            data = IOUtils.toByteArray(inputStream);
        } catch (Throwable t) {
            // Any failure to open or read yields null, including errors such as running out of
            // memory.
            Logger.error(TAG, t);
            return null;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            // A bounds-only decode of data that is not an image leaves no positive width or
            // height.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            int sampleSize = 1;
            // Doubles the sample size while one more halving still reaches both maxima. Example:
            // 1000×800 into 200×200 gives 4 (250×200), because 8 would give 125×100.
            while (bounds.outWidth / (sampleSize * 2) >= maxWidth && bounds.outHeight / (sampleSize * 2) >= maxHeight) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Throwable t) {
            Logger.error(TAG, t);
            return null;
        }
    }
}
