package de.galvimex.starface.module.core.model;

/**
 * Represents a module instance project.
 * 
 */
public class ModuleInstanceProject extends ProjectAbstract<ModuleInstance> {
	
	/**
	 * Creates a module instance project.
	 * 
	 * @param object
	 *            the module instance
	 */
	public ModuleInstanceProject(ModuleInstance object) {
		super(object);
	}
}
