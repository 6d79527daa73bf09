package app.core.main.option.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Activity class names the clone needs while the option is in use (added to CloneSettings.addActivities).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AddActivities {
    /**
     * Runtime retention is needed because the names are read through reflection.
     */
    String[] value();
}
