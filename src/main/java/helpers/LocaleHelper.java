package helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

import app.base.core.util.Logger;
import helper.AppGlobals;

/**
 * The app's display language, chosen in the settings. An empty tag means the system language.
 */
public final class LocaleHelper {
    private static final String TAG = LocaleHelper.class.getSimpleName();
    private static final String PREFS_NAME = "locale";
    private static final String KEY_LANGUAGE = "language";

    private LocaleHelper() {
    }

    /**
     * Stores the language and applies it to the application's resources. Activities created from
     * now on use it too (see {@link #wrap}).
     */
    public static void setLanguage(String languageTag) {
        Context context = AppGlobals.get();
        // Without an application context nothing is stored or applied.
        if (context == null) {
            return;
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_LANGUAGE, languageTag != null ? languageTag : "").apply();

        Locale locale = toLocale(languageTag);
        // Also changes the JVM default locale, which formatting that uses the default locale
        // follows.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // Works on a copy, so the current configuration is only replaced through
        // updateConfiguration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * A context that uses the stored language; the base itself when none is stored.
     */
    public static Context wrap(Context base) {
        try {
            SharedPreferences prefs = base.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String languageTag = prefs.getString(KEY_LANGUAGE, "");
            // Nothing stored: the base context is kept and the system language applies.
            if (TextUtils.isEmpty(languageTag)) {
                return base;
            }
            Locale locale = toLocale(languageTag);
            Locale.setDefault(locale);
            Configuration configuration = new Configuration(base.getResources().getConfiguration());
            configuration.setLocale(locale);
            return base.createConfigurationContext(configuration);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return base;
        }
    }

    @SuppressWarnings("deprecation")
    private static Locale toLocale(String languageTag) {
        if (TextUtils.isEmpty(languageTag)) {
            Configuration system = Resources.getSystem().getConfiguration();
            // getLocales() exists from API 24. Older platforms only have the single locale field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? system.getLocales().get(0) : system.locale;
        }
        // Accepts "pt_BR" as well as "pt-BR", since forLanguageTag only understands hyphens.
        return Locale.forLanguageTag(languageTag.replace('_', '-'));
    }
}
