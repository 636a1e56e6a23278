/*
 * Runtime-visible field annotation that describes a function's input variable: label, description,
 * type, GUI hints, the values it accepts, and whether it may be passed by reference or by value.
 */
package de.galvimex.starface.module.core.runtime.annotations;

import de.galvimex.starface.module.core.model.VariableType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface InputVar {
    String description() default "";
    /**
     * Both passing modes are allowed unless an element turns one off.
     */
    boolean valueByReferenceAllowed() default true;
    boolean valueByValueAllowed() default true;
    VariableType type() default VariableType.UNDEFINED;
    String[] guiHints() default {};
    String[] possibleValues() default {};
    String label() default "";
}
