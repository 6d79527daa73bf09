package app.core.common.errors;

/**
 * Failures found while reading data files.
 */
public final class ExceptionHelper {
    private ExceptionHelper() {
    }

    /**
     * Always throws: the value of key is not of the expected type.
     */
    public static void reportTypeMismatch(String key, Object value, String expectedType) {
        // Declared void but never returns normally; a caller that needs a value must still return
        // or throw after the call for the compiler.
        String actualType = value != null ? value.getClass().getSimpleName() : "null";
        throw new IllegalArgumentException("Value " + value + " at " + key + " of type " + actualType
                + " cannot be converted to " + expectedType);
    }
}
