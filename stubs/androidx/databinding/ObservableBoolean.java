package androidx.databinding;

/**
 * Stand-in for the data-binding runtime's ObservableBoolean (not served): a boolean that notifies
 * its callbacks whenever set() changes it.
 */
public class ObservableBoolean extends BaseObservable {
    private volatile boolean value;

    /**
     * Lacks the library's ObservableBoolean(boolean) constructor.
     */
    public ObservableBoolean() {
    }

    public boolean get() {
        return value;
    }

    public void set(boolean newValue) {
        if (value != newValue) {
            value = newValue;
            notifyChange();
        }
    }
}
