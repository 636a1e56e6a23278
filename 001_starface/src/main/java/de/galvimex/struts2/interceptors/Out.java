package de.galvimex.struts2.interceptors;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an action getter whose value the {@link BijectionInterceptor} stores in each of the scopes
 * after the action method, before the result is rendered. Name and nested paths as for {@link In}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Out {

	ScopeType[] scope();

	String name() default "";

	boolean nested() default false;
}
