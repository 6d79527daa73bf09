package app.core.main.option.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Receiver class names the clone needs while the option is in use (added to CloneSettings.addReceivers).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AddReceivers {
    /**
     * Runtime retention is needed because the names are read through reflection.
     */
    String[] value();
}
