/*
 * Runtime-visible type annotation that lists the names of the Asterisk modules to load, for
 * reading by reflection.
 */
package de.galvimex.starface.module.core.runtime.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface AsteriskModules {
    /**
     * @return asterisk modules to load
     */
    String[] load();
}
