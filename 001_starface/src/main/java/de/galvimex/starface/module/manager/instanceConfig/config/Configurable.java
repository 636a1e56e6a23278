/*
 * Contract for the objects the factory builds for configuration dialogs: cloneable and
 * serializable, with value-based equality, a bean name, a Tiles template, and setValues taking a
 * ModuleInstance and ModuleRegistry and returning ConfigurationProblem entries.
 */
package de.galvimex.starface.module.manager.instanceConfig.config;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ModuleInstance;

import java.io.Serializable;
import java.util.List;

public interface Configurable extends Serializable, Cloneable {
    Configurable clone();

    @Override
    int hashCode();

    @Override
    boolean equals(Object obj);

	String getBeanName();

	void setBeanName(String beanName);
	
	String getTilesTemplate();

	void setTilesTemplate(String tilesTemplate);
	
	List<ConfigurationProblem> setValues(ModuleInstance instance, ModuleRegistry moduleRegistry);
}
