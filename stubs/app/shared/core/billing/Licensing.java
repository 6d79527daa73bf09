package app.shared.core.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AlertDialog;

import app.shared.core.billing.products.PremiumFeature;

import com.ralralor.appclones.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the billing library and the maker's licence server, neither of which is available.
 * Every licence query answers "not purchased", unless a test has marked the feature purchased with
 * {@link #setPurchasedForTesting(Class, boolean)}. A purchase cannot be made: {@link #purchase}
 * says so and grants nothing.
 */
public class Licensing {
    private static Licensing sInstance;

    /** Features marked purchased by tests; the app itself never adds to it. */
    private static final Set<Class<?>> sPurchased = Collections.synchronizedSet(new HashSet<>());

    /** The products offered for sale, keyed by their class. */
    public final Map<Class<?>, Object> products;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Licensing() {
        Map<Class<?>, Object> offered = new HashMap<>();
        offered.put(PremiumFeature.class, new PremiumFeature());
        products = Collections.unmodifiableMap(offered);
    }

    public static synchronized Licensing getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Licensing();
        }
        return sInstance;
    }

    /** Same as {@link #getInstance(Context)}. */
    public static Licensing from(Context context) {
        return getInstance(context);
    }

    /**
     * Whether the feature has been purchased. The second argument is passed as false by every
     * caller and its meaning is not visible; the answer comes from the recorded purchases either
     * way.
     */
    public boolean isPurchased(Class<?> feature, boolean flag) {
        return feature != null && sPurchased.contains(feature);
    }

    /** Same as {@link #isPurchased(Class, boolean)}. */
    public boolean hasFeature(Class<?> feature, boolean flag) {
        return isPurchased(feature, flag);
    }

    /** Same as {@link #isPurchased(Class, boolean)}. */
    public boolean isFeatureUnlocked(Class<?> feature, boolean flag) {
        return isPurchased(feature, flag);
    }

    /** Same as {@link #isPurchased(Class, boolean)}. */
    public boolean isUnlocked(Class<?> feature, boolean flag) {
        return isPurchased(feature, flag);
    }

    /**
     * There is no store to buy from: tells the user so and grants nothing, so onPurchased never
     * runs.
     */
    public void purchase(Activity activity, PremiumFeature product, @Nullable Runnable onPurchased) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.billing_stand_in_not_available)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * There is no store to ask, so the recorded purchases are already current; onDone is posted to
     * the main thread, since callers touch views from it.
     */
    public void refreshPurchases(boolean showErrorMessage, Runnable onDone) {
        if (onDone != null) {
            mainHandler.post(onDone);
        }
    }

    /** For tests only: marks a feature purchased or not purchased. */
    @VisibleForTesting
    public static void setPurchasedForTesting(Class<?> feature, boolean purchased) {
        if (purchased) {
            sPurchased.add(feature);
        } else {
            sPurchased.remove(feature);
        }
    }
}
