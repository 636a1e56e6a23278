/*
 * Lists the three module kinds, each tied to its own resource key string; getName returns the
 * constant name, such as SERVICE, while getResourceKey returns that key.
 */
package de.galvimex.starface.module.core.model;

public enum ModuleType {
	SERVICE("de.galvimex.starface.module.core.model.ModuleType.SERVICE"), AGI("de.galvimex.starface.module.core.model.ModuleType.AGI"), EXTENDED("de.galvimex.starface.module.core.model.ModuleType.EXTENDED");
	
	private final String resourceKey;
	
	private ModuleType(String resourceKey){
		this.resourceKey = resourceKey;
	}
	
	public String getResourceKey() {
		return resourceKey;
	}

	public String getName() {
		return name();
	}
}
