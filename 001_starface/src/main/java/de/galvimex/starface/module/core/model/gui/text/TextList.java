/*
 * Describes an input whose value is a list of strings, declared as VariableType.LIST, with a
 * validation pattern and maximum length. The list's header label is kept both in a field and as a
 * LIST_NAME resource key in the base's defaultLocale. The overridden getPropertyNames adds
 * LIST_NAME to NAME and DESCRIPTION.
 */
package de.galvimex.starface.module.core.model.gui.text;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.core.model.gui.ResourceKeyEntry;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement
public class TextList extends InputGUIDescriptor {

	private static final long serialVersionUID = 1L;
	private String validationRegexp;
	private int maxLength;
	private List<String> elements = new ArrayList<>();
	/**
	 * Default header text; only setListName copies a label into the resources.
	 */
	private String listName = "Values";
	private ResourceKeyEntry.PropertyName[] propertyNames = new ResourceKeyEntry.PropertyName[] {
		ResourceKeyEntry.PropertyName.NAME,
		ResourceKeyEntry.PropertyName.DESCRIPTION,
		ResourceKeyEntry.PropertyName.LIST_NAME
	};

	public String getListName() {
		return listName;
	}

	public void setListName(String listName) {
		this.listName = listName;
		// The field and the LIST_NAME resource are updated together here; assigning the field
		// alone would leave the resource at its old text.
		setResourceKey(ResourceKeyEntry.PropertyName.LIST_NAME, defaultLocale, listName);
	}

	/**
	 * The wrapper and each item share the name elements, so the list ["x"] becomes
	 * <elements><elements>x</elements></elements>.
	 */
	@XmlElementWrapper(name = "elements")
	@XmlElement(name = "elements")
	public List<String> getElements() {
		return elements;
	}

	public void setElements(List<String> elements) {
		this.elements = elements;
	}

	@Override
	public VariableType getDeclarationType() {
		return VariableType.LIST;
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
	public ResourceKeyEntry.PropertyName[] getPropertyNames() {
		return propertyNames;
	}
	
}
