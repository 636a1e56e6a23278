/*
 * Binds a Function model to the LoadedModule that owns it. invoke hands the call to that module,
 * which picks and pools the executable and prepares the namespace. The optional Java
 * implementation class decides which kind of executable the module builds, and both load-phase
 * hooks do nothing.
 */
package de.galvimex.starface.module.core.runtime;

import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.ObjectReference;

import java.io.File;

public class LoadedFunction extends LoadedObject<Function> {
	private Class<? extends IJavaExecutable<? extends IRuntimeEnvironment>> implementationClass;
	private ObjectReference functionReference;
	private LoadedModule parentModule;
	public LoadedFunction(Function component,File dir, LoadedModule parent) {
		super(component, dir);
		parentModule = parent;
	}
	
	protected LoadedModule getParentModule() {
		return parentModule;
	}

	public Class<? extends IJavaExecutable<? extends IRuntimeEnvironment>> getImplementationClass() {
		return implementationClass;
	}
	public void setImplementationClass(Class<? extends IJavaExecutable<? extends IRuntimeEnvironment>> implementationClass) {
		this.implementationClass = implementationClass;
	}
	@Override
	public void phase1() {
		
	}
	@Override
	public void phase2() {
		
	}
	
	public void invoke(RuntimeEnvironmentImpl env) throws Exception{
		parentModule.invokeFunction(this, env);
	}
	
	/**
	 * Built on first use from the parent module's id plus this function's id and name, then
	 * reused. No lock is taken, so two first calls at the same moment may each build one.
	 */
	public ObjectReference getFunctionReference() {
		if (functionReference == null){
			functionReference = new ObjectReference(parentModule.getObject().getId(), getObject().getId(), getObject().getName());
		}
		return functionReference;
	}
	
	@Override
	public String toString() {
		return getObject().toString();
	}
}
