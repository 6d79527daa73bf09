package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import base.app.common.databinding.CustomCertificateDialogBinding;

import com.ralralor.appclones.R;

/**
 * Stand-in for the data-binding runtime's DataBindingUtil (not served). The app has one binding,
 * written by hand: CustomCertificateDialogBinding over R.layout.dialog_custom_certificate.
 */
public final class DataBindingUtil {
    private DataBindingUtil() {
    }

    /**
     * Inflates the layout and returns its binding.
     *
     * @throws IllegalArgumentException for a layout that has no binding
     */
    @SuppressWarnings("unchecked")
    public static <T> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        if (layoutId != R.layout.dialog_custom_certificate) {
            throw new IllegalArgumentException("No binding for layout 0x" + Integer.toHexString(layoutId));
        }
        View root = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent && parent != null) {
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        return (T) new CustomCertificateDialogBinding(root);
    }
}
