package app.base.common;

/**
 * Small string checks.
 */
public final class StringUtils2 {
    private StringUtils2() {
    }

    /**
     * True for null and for the empty string.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
