/*
 * Applies the shell-script edit form: update always returns true, so the inherited execute always
 * validates the module after dispatching. It also receives the conversation's resources form under
 * the nested moduleDesigner.resources name and exposes it to the view.
 */
package de.galvimex.starface.module.designer.resources.resource.edit.scriptResource;

import de.galvimex.starface.module.designer.resources.ResourcesForm;
import de.galvimex.starface.module.designer.resources.resource.edit.ConfigControl;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

/**
 * Control for the edit form of a shell script resource 
 * 
 */
public class Control extends ConfigControl<ShellScriptResourceConfigForm> {

	private ResourcesForm resourcesForm;
	
	@Override
	public boolean update() {
		return true;
	}	
	
	@In(scope=ScopeType.CONVERSATION, name="moduleDesigner.resources", nested=true)
	public void setResourcesFormForm(ResourcesForm resourcesForm) {
		this.resourcesForm = resourcesForm;
	}
	
	public ResourcesForm getResourcesForm() {
		return this.resourcesForm;
	}
}
