/*
 * Runtime-visible type annotation that describes a module function class by id, name, description,
 * help url, visibility and whether it modifies calls. Every element has a default, so a bare
 * @Function is valid.
 */
package de.galvimex.starface.module.core.runtime.annotations;

import de.galvimex.starface.module.core.model.Visibility;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Function {
    String id() default "";
    String description() default "";
    @Deprecated(since = "9.0.1", forRemoval = true)
    boolean rookieFunction() default false;
    String url() default "";
    Visibility visibility() default Visibility.Public;
    String name() default "";
    boolean modifiesCalls() default false;
}
