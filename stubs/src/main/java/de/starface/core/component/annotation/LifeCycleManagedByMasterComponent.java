// Stand-in for the PBX core: marks a component that its master starts and stops (as a sub-component).
package de.starface.core.component.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LifeCycleManagedByMasterComponent {
}
