/*
 * Marks a GUI input for uploading a file; its only own behavior is reporting
 * VariableType.FILE_RESOURCE, and the rest comes from InputGUIDescriptor.
 */
package de.galvimex.starface.module.core.model.gui.resource;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UploadFileInput extends InputGUIDescriptor {

	private static final long serialVersionUID = 1L;

	@Override
	public VariableType getDeclarationType() {
		return VariableType.FILE_RESOURCE;
	}

}
