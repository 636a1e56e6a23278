/*
 * Runtime-visible type annotation that marks a function class as deprecated, naming the version it
 * was deprecated in and an optional reason.
 */
package de.galvimex.starface.module.core.runtime.annotations;

import de.galvimex.starface.module.core.runtime.IJavaExecutable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface DeprecatedFunction {
    String since();
    String reason() default "";
    /**
     * Defaults to the base interface itself rather than to a concrete function class.
     */
    Class<? extends IJavaExecutable> replacement() default IJavaExecutable.class;
}
