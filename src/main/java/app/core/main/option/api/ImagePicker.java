package app.core.main.option.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.base.core.util.Logger;
import app.core.common.settings.AssetProvider;

import com.ralralor.appclones.R;
import com.ralralor.appclones.fragment.MyDetailFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick an image for an option: the system chooser is started from the option's
 * fragment, and the picked image is stored (as PNG, at most 512 px on its longer side) in the
 * fragment's asset provider under the asset type. Then the option's flag is turned on.
 */
public class ImagePicker {
    private static final String TAG = ImagePicker.class.getSimpleName();
    private static final int MAX_SIZE = 512;

    private final Option owner;
    private final AssetProvider.AssetType target;
    private final int requestCode;

    public ImagePicker(Option owner, AssetProvider.AssetType target, int requestCode) {
        this.owner = owner;
        this.target = target;
        this.requestCode = requestCode;
    }

    /** Opens the image chooser; the result comes back through onActivityResult. */
    public void pick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // If the fragment is not added or no app can pick, nothing is stored and the flag stays as
        // it is.
        owner.startActivityForResult(intent, requestCode);
    }

    /** Stores the picked image and turns the option on. */
    public void onActivityResult(Intent data) {
        // A cancelled pick has no data and leaves the option unchanged.
        Uri uri = data != null ? data.getData() : null;
        MyDetailFragment fragment = owner.getFragment();
        Context context = fragment != null ? fragment.getContext() : null;
        if (uri == null || context == null) {
            return;
        }
        try {
            Bitmap bitmap;
            try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                // decodeStream gives null for content that is not an image; this is turned into an
                // exception so it takes the same failure path.
                bitmap = inputStream != null ? BitmapFactory.decodeStream(inputStream) : null;
            }
            if (bitmap == null) {
                throw new IOException("Not an image: " + uri);
            }
            bitmap = scaleDown(bitmap);
            try (OutputStream outputStream = fragment.getAssetProvider().getOutputStream(target)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            owner.showMessage(R.string.option_file_failed);
            return;
        }
        // The flag is set only after the image was written. The primary field must be a boolean or
        // Boolean.
        owner.setValue(owner.fieldName, Boolean.TRUE);
        owner.onChanged();
    }

    private static Bitmap scaleDown(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longer = Math.max(width, height);
        if (longer <= MAX_SIZE) {
            return bitmap;
        }
        // The longer side becomes 512 and the other is scaled to match: 2000 x 1000 gives 512 x
        // 256. The minimum of 1 keeps very thin images valid: 4000 x 3 would give 512 x 0.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, width * MAX_SIZE / longer), Math.max(1, height * MAX_SIZE / longer), true);
    }
}
