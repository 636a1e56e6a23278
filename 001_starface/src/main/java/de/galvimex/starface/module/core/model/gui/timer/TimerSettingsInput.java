/*
 * Marks a GUI input for timer settings; its only own behavior is reporting
 * VariableType.TIMER_SETTINGS, and the rest comes from InputGUIDescriptor.
 */
package de.galvimex.starface.module.core.model.gui.timer;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TimerSettingsInput extends InputGUIDescriptor {
	
	private static final long serialVersionUID = 1L;

	@Override
	public VariableType getDeclarationType() {
		return VariableType.TIMER_SETTINGS;
	}
	
}
