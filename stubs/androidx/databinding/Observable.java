package androidx.databinding;

/**
 * Stand-in for androidx.databinding.Observable of databinding-common (same members), which is not
 * on this build's class path: an object whose properties report their changes to callbacks.
 */
public interface Observable {

    void addOnPropertyChangedCallback(OnPropertyChangedCallback callback);

    void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback);

    abstract class OnPropertyChangedCallback {
        public abstract void onPropertyChanged(Observable sender, int propertyId);
    }
}
