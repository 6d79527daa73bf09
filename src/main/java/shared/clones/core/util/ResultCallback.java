package shared.clones.core.util;

/**
 * Receives the result of an asynchronous operation.
 */
public interface ResultCallback<T> {
    /**
     * What the result holds, and whether it may be null, depends on the operation.
     */
    void onResult(T result);
}
