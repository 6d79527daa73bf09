package helpers;

/**
 * Error message for the preferences editor; see {@link ToastUtils#showErrorToast(int, Exception)}.
 */
public final class MessageUtils {
    private MessageUtils() {
    }

    public static void showError(int resId, Exception e) {
        ToastUtils.showErrorToast(resId, e);
    }
}
