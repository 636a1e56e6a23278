/*
 * Management operations on the module registry: reload it, import a module file, and check a
 * module's signature.
 */
package de.galvimex.starface.module.core;

public interface ModuleRegistryMBean {
	public void reload();
	
	public void importModule(String modulePath, boolean updateIfExisting) throws Exception;
	
	public boolean isGalvimexSigned(String moduleId) throws Exception;
}
