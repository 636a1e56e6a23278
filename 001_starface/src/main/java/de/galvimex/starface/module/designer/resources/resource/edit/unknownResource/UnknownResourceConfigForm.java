/*
 * Fallback edit form that createForm returns for any unmatched extension and for a null resource,
 * in which case it wraps a new empty FileResource; it only names the unknown tiles view.
 */
package de.galvimex.starface.module.designer.resources.resource.edit.unknownResource;

import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.designer.resources.resource.edit.ResourceConfigForm;

/**
 * Edit form of a resource of unknown type 
 * 
 */
public class UnknownResourceConfigForm extends ResourceConfigForm {

	public UnknownResourceConfigForm(FileResource resource) {
		super(resource);
	}
	
	/**
	 * @see de.galvimex.starface.module.designer.resources.resource.edit.ResourceConfigForm#getTilesDefName()
	 */
	@Override
	public String getTilesDefName() {

		return "moduleDesigner.resources.resource.edit.unknown";
	}
}
