package de.galvimex.struts2.interceptors;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an action setter whose value the {@link BijectionInterceptor} injects before the request
 * parameters are set. The value is looked up by name in the scopes, in the order given; the name
 * defaults to the property name of the setter. With {@code nested} the name is a path: its first
 * part is looked up in the scope, the rest is a bean path below it ("instanceConfigForm.instanceLogForm").
 * With {@code create} a missing value is made by the no-arg constructor of the setter's type and
 * stored in the first scope (or set on the parent bean of a nested path).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface In {

	ScopeType[] scope();

	String name() default "";

	boolean create() default false;

	boolean nested() default false;
}
