package androidx.databinding;

import java.util.Objects;

/**
 * Stand-in for the data-binding runtime's ObservableField (not served): a value holder that
 * notifies its callbacks whenever set() changes the value.
 */
public class ObservableField<T> extends BaseObservable {
    private volatile T value;

    public ObservableField() {
    }

    public T get() {
        return value;
    }

    public void set(T newValue) {
        // Uses equals(); the library notifies on any new reference.
        if (!Objects.equals(value, newValue)) {
            value = newValue;
            notifyChange();
        }
    }
}
