/*
 * Edit form that createForm returns for class and jar resources; it adds no state of its own and
 * only names the java tiles view to render.
 */
package de.galvimex.starface.module.designer.resources.resource.edit.javaResource;

import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.designer.resources.resource.edit.ResourceConfigForm;

/**
 * Edit form of a java resource 
 * 
 */
public class JavaResourceConfigForm extends ResourceConfigForm {

	public JavaResourceConfigForm(FileResource resource) {
		super(resource);
	}

	@Override
	public String getTilesDefName() {
		return "moduleDesigner.resources.resource.edit.java";
	}
}
