package app.core.main.option.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The app version that introduced the option: an installed clone built by an older version cannot
 * take it at run time, and the option is marked new in that version.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MinVersion {
    /**
     * Compared with the app's versionName for exact equality, so it must match it in full.
     */
    String value();
}
