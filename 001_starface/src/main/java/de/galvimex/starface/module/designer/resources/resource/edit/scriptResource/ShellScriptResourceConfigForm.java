/*
 * Edit form that createForm returns for resources whose real extension is sfsc, in any letter
 * case; it keeps only the base state and names the script tiles view used for rendering.
 */
package de.galvimex.starface.module.designer.resources.resource.edit.scriptResource;

import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.designer.resources.resource.edit.ResourceConfigForm;

/**
 * Edit form of a shell script resource 
 * 
 */
public class ShellScriptResourceConfigForm extends ResourceConfigForm {

	public ShellScriptResourceConfigForm(FileResource resource) {
		super(resource);
	}
	
	/**
	 * @see de.galvimex.starface.module.designer.resources.resource.edit.ResourceConfigForm#getTilesDefName()
	 */
	@Override
	public String getTilesDefName() {
		return "moduleDesigner.resources.resource.edit.script";
	}
}
