/*
 * Tab container whose children are written to XML inside a GUIDescriptors wrapper. A tab localizes
 * only its name. Its resource-bundle operations run on its own entries first and then on each
 * direct descriptor child, excluding Line elements.
 */
package de.galvimex.starface.module.core.model.gui;

import de.galvimex.commons.util.StringUtil;
import de.galvimex.starface.module.core.model.gui.ResourceKeyEntry.PropertyName;
import de.galvimex.starface.module.core.model.gui.descriptive.Line;

import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;
import java.util.Locale;

import org.apache.commons.text.StringEscapeUtils;

@XmlRootElement(name = "InputGUITab")
public class InputGUITab extends InputGUIContainer {

	private static final long serialVersionUID = -6954836323935953269L;
	
	/**
	 * Returned by the override of getPropertyNames, so a tab gets a NAME entry only and no
	 * DESCRIPTION entry.
	 */
	private PropertyName[] propertyNames = new PropertyName[] {
			ResourceKeyEntry.PropertyName.NAME
	};

	@Override
	public List<InputGUIObject> getChildren() {
		return super.getChildren();
	}

	@Override
	@XmlElementWrapper(name = "GUIDescriptors")
	@XmlElementRef
	public void setChildren(List<InputGUIObject> children) {
		super.setChildren(children);
	}

	@Override
	public String getGUIString() {
		// Returns the raw name, whereas toString strips tags and escapes it.
		return getName();
	}

	@Override
	public String toString() {
		String escapedName = StringUtil.zappHtmlTags(getName());
    	escapedName = StringEscapeUtils.escapeHtml4(escapedName);
	    return this.getClass().getSimpleName() + ": '" + escapedName + "'";
	}

	@Override
	public void setDescription(String description) {
		super.setDescription(description);
	}

	@Override
	public PropertyName[] getPropertyNames() {
		return propertyNames;
	}
	
	@Override
	public void updateResourceBundle(List<Locale> locales, Locale defaultLocale) {
		super.updateResourceBundle(locales, defaultLocale);
		
		
		// Only direct children are reached; nested containers and Line descriptors are skipped.
		// Descriptors receive the locales list after the tab's own call, which may already have
		// rewritten it to the tab's stored languages.
		for (InputGUIObject desc : getChildren()) {
			if (desc instanceof InputGUIDescriptor && !(desc instanceof Line)) {
				InputGUIDescriptor descriptor = (InputGUIDescriptor) desc;
				descriptor.updateResourceBundle(locales, defaultLocale);
			}
		}
		
		
		
	}
	
	@Override
	public void removeResourceBundle(Locale locale) {	
		super.removeResourceBundle(locale);
		
		// Uses the same filter as updateResourceBundle, so Line elements keep that language.
		for (InputGUIObject desc : getChildren()) {
			if (desc instanceof InputGUIDescriptor && !(desc instanceof Line)) {
				InputGUIDescriptor descriptor = (InputGUIDescriptor) desc;
				descriptor.removeResourceBundle(locale);
			}
		}
		
	}
	
	@Override
	public void addResourceBundle(Locale locale) {
		super.addResourceBundle(locale);
		
		// Uses the same filter, so Line elements get no new language entry.
		for (InputGUIObject desc : getChildren()) {
			if (desc instanceof InputGUIDescriptor && !(desc instanceof Line)) {
				InputGUIDescriptor descriptor = (InputGUIDescriptor) desc;
				descriptor.addResourceBundle(locale);
			}
		}
	}

}
