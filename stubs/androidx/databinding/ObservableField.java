package androidx.databinding;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the data-binding runtime's ObservableField (not served): a value holder that
 * notifies its callbacks whenever set() changes the value. Callbacks run on the thread that calls
 * set().
 */
public class ObservableField<T> implements Observable {
    private final List<OnPropertyChangedCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile T value;

    public ObservableField() {
    }

    public T get() {
        return value;
    }

    public void set(T newValue) {
        T oldValue = value;
        if (oldValue == newValue || (oldValue != null && oldValue.equals(newValue))) {
            return;
        }
        value = newValue;
        for (OnPropertyChangedCallback callback : callbacks) {
            callback.onPropertyChanged(this, 0);
        }
    }

    @Override
    public void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        callbacks.remove(callback);
    }
}
