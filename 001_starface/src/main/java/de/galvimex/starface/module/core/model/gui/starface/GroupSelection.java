/*
 * Marks a GUI input for choosing a group; its only own behavior is reporting
 * VariableType.STARFACE_GROUP, and the rest comes from InputGUIDescriptor.
 */
package de.galvimex.starface.module.core.model.gui.starface;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GroupSelection extends InputGUIDescriptor {

	private static final long serialVersionUID = 1L;

	@Override
	public VariableType getDeclarationType() {
		return VariableType.STARFACE_GROUP;
	}

}
