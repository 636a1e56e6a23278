/*
 * Describes a STRING input chosen from a list of text options. It carries the options, the index
 * of the option selected by default, a validation pattern and a maximum length. The options are
 * written to XML as a choices element with one choice child per entry.
 */
package de.galvimex.starface.module.core.model.gui.text;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement
public class TextChoice extends InputGUIDescriptor {

	private static final long serialVersionUID = 1L;
	private String validationRegexp;
	private int maxLength;
	private List<String> choices = new ArrayList<>();
	/**
	 * This is an index into choices, 0 unless set; this class does not tie it to the list's size,
	 * so keeping it in range is up to whoever sets either value.
	 */
	private int defaultSelection;

	/**
	 * The wrapper gives XML like <choices><choice>a</choice><choice>b</choice></choices> for the
	 * list ["a", "b"].
	 */
	@XmlElementWrapper(name = "choices")
	@XmlElement(name = "choice")
	public List<String> getChoices() {
		return choices;
	}

	public void setChoices(List<String> choices) {
		this.choices = choices;
	}

	@Override
	public VariableType getDeclarationType() {
		return VariableType.STRING;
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

	public int getDefaultSelection() {
		return defaultSelection;
	}

	public void setDefaultSelection(int defaultSelection) {
		this.defaultSelection = defaultSelection;
	}
}
