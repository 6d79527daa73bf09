package common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * An androidx Fragment that shows a framework (android.preference) PreferenceScreen in a ListView,
 * for hosts that are not a PreferenceActivity.
 * <p>
 * In onCreate it makes a PreferenceManager bound to the activity, inflates the constructor's XML
 * into the root screen, and calls {@link #inflateListView()}; all of this happens before
 * onCreateView, so subclasses can use {@link #getListView()} and {@link #findPreference(String)}
 * there. The screen is bound to the list ({@link #bindPreferences()}) once the view exists, and
 * again after each {@link #addPreferencesFromResource(int)}. Nested PreferenceScreens open as
 * dialogs of the activity; activity results, stop and destroy are passed on to the manager.
 * <p>
 * PreferenceManager's constructor and its screen/dispatch methods are not public API, so they are
 * reached by reflection, as the framework's own PreferenceFragment reaches them directly.
 */
public abstract class PreferenceListFragment extends Fragment {

    /** The first request code the manager hands out to preferences that start activities. */
    private static final int FIRST_REQUEST_CODE = 100;

    /**
     * Weak keys keep this map from holding a manager that nothing else references; onDestroy also
     * removes the entry. Every access synchronizes on the map itself.
     */
    private static final Map<PreferenceManager, PreferenceListFragment> sFragments = new WeakHashMap<>();

    private final int mPreferencesXmlResId;
    private PreferenceManager mPreferenceManager;
    private ListView mListView;
    private boolean mViewCreated;

    public PreferenceListFragment(int preferencesXmlResId) {
        mPreferencesXmlResId = preferencesXmlResId;
    }

    /** The fragment that shows the preferences of this manager, or null. */
    @Nullable
    public static PreferenceListFragment from(@Nullable PreferenceManager preferenceManager) {
        if (preferenceManager == null) {
            return null;
        }
        synchronized (sFragments) {
            return sFragments.get(preferenceManager);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager must exist first, because invoke returns null without it and the XML below
        // would not be inflated.
        mPreferenceManager = newPreferenceManager(requireActivity());
        synchronized (sFragments) {
            // Registered here, so from(getPreferenceManager()) finds this fragment until
            // onDestroy.
            sFragments.put(mPreferenceManager, this);
        }
        addPreferencesFromResource(mPreferencesXmlResId);
        // The list is made in onCreate, before onCreateView, so subclasses can already call
        // getListView() there.
        mListView = inflateListView();
    }

    /** Makes the list the preferences are shown in: by default a plain ListView (android.R.id.list). */
    public ListView inflateListView() {
        ListView listView = new ListView(requireActivity());
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The same ListView made in onCreate is returned every time the view is created.
        return mListView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // after onCreateView, so header views added there come before the adapter
        mViewCreated = true;
        bindPreferences();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With this cleared, addPreferencesFromResource does not bind while there is no view;
        // onViewCreated binds again.
        mViewCreated = false;
    }

    /** Binds the root screen to the list; the list's item clicks then go to the preferences. */
    public void bindPreferences() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // The screen is null before onCreate has made the manager.
        if (preferenceScreen != null && mListView != null) {
            preferenceScreen.bind(mListView);
        }
    }

    public ListView getListView() {
        return mListView;
    }

    public PreferenceManager getPreferenceManager() {
        return mPreferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        // Null until onCreate has made the manager, because invoke returns null before that.
        return (PreferenceScreen) invoke("getPreferenceScreen", new Class<?>[0]);
    }

    /**
     * Inflates the XML into the current root screen (a new one when there is none yet) and binds
     * it again when the view exists.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        // Passing the current screen as root merges the new XML into it. With null, inflation
        // makes a new root screen.
        PreferenceScreen screen = (PreferenceScreen) invoke("inflateFromResource",
                new Class<?>[]{android.content.Context.class, int.class, PreferenceScreen.class},
                requireActivity(), preferencesResId, getPreferenceScreen());
        // Needed the first time, when inflation made a new root; after that the same screen is set
        // again.
        invoke("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
        if (mViewCreated) {
            bindPreferences();
        }
    }

    /** Finds a preference by key anywhere in the screen, nested screens included. */
    public Preference findPreference(String key) {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        return preferenceScreen != null ? preferenceScreen.findPreference(key) : null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop, onDestroy and onActivityResult pass the event on to the manager, which has no
        // PreferenceActivity here to do it.
        invoke("dispatchActivityStop", new Class<?>[0]);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        invoke("dispatchActivityDestroy", new Class<?>[0]);
        synchronized (sFragments) {
            // Removed after the destroy dispatch, so from() still finds this fragment while that
            // dispatch runs.
            sFragments.remove(mPreferenceManager);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The manager hands out request codes from FIRST_REQUEST_CODE (100) upward and matches
        // results against them.
        invoke("dispatchActivityResult", new Class<?>[]{int.class, int.class, Intent.class}, requestCode, resultCode, data);
    }

    private static PreferenceManager newPreferenceManager(Activity activity) {
        try {
            // The (Activity, int) constructor is not public. The int is the first request code.
            Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(activity, FIRST_REQUEST_CODE);
        } catch (InvocationTargetException e) {
            // The cause is the constructor's own exception, not the reflection wrapper.
            throw new IllegalStateException("PreferenceManager could not be created", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("PreferenceManager(Activity, int) is not available", e);
        }
    }

    /** Calls a PreferenceManager method; null before onCreate has made the manager. */
    private Object invoke(String methodName, Class<?>[] parameterTypes, Object... args) {
        if (mPreferenceManager == null) {
            return null;
        }
        try {
            // The method is looked up again on every call; nothing is cached.
            Method method = PreferenceManager.class.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(mPreferenceManager, args);
        } catch (InvocationTargetException e) {
            // The manager's own unchecked exception or Error is rethrown as is. A checked one is
            // wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("PreferenceManager." + methodName + " is not available", e);
        }
    }
}
