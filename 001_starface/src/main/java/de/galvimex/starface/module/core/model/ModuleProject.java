/*
 * Wraps a Module as a project and exposes it through getModule via the inherited getObject.
 */
package de.galvimex.starface.module.core.model;

public class ModuleProject extends ProjectAbstract<Module> {

	public ModuleProject(Module module) {
		super(module);
	}
	
	public Module getModule() {
		return this.getObject();
	}

}
