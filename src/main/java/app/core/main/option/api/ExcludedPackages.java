package app.core.main.option.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Original packages for which the option is not offered.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExcludedPackages {
    /**
     * An empty array excludes no package.
     */
    String[] packageNames();
}
