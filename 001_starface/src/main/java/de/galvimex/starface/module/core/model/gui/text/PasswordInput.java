/*
 * Describes a password text field that is declared as a STRING, with an optional validation
 * pattern and a maximum length.
 */
package de.galvimex.starface.module.core.model.gui.text;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PasswordInput extends InputGUIDescriptor {

	private static final long serialVersionUID = 1L;
	private String validationRegexp;
	private int maxLength;

	public PasswordInput() {
		// Gives a new field an empty string as its default value, so it starts blank.
		this.setDefaultValue("");
	}

	public String getValidationRegexp() {
		return validationRegexp;
	}

	public void setValidationRegexp(String validationRegexp) {
		this.validationRegexp = validationRegexp;
	}

	@XmlAttribute
	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public VariableType getDeclarationType() {
		return VariableType.STRING;
	}
}
