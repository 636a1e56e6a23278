package de.galvimex.starface.module.core.runtime;

/**
 * Describes a module by its id, name and description.
 * 
 */
public interface IModuleDefinition {
	/**
	 * @return the module's namespace
	 */
	public String getId();

	/**
	 * @return the module's name
	 */
	public String getName();

	/**
	 * @return the module's description
	 */
	public String getDescription();
}
