/*
 * GUI element bound to a variable through variableId. When its InputGUIType creates variables,
 * createVariable builds a read-only, value-only variable of the subclass's declaration type.
 * Copies always receive a new random variableId.
 */
package de.galvimex.starface.module.core.model.gui;

import de.galvimex.commons.util.StringUtil;
import de.galvimex.starface.module.core.model.AccessMode;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.EnumSet;
import java.util.UUID;

import org.apache.commons.text.StringEscapeUtils;

@XmlRootElement(name="InputGUIDescriptor")
public abstract class InputGUIDescriptor extends InputGUIObject {
	
	private static final long serialVersionUID = 2915285213228427131L;

	/**
	 * Both fields start as empty strings rather than null.
	 */
	private String variableId = "";
	private String defaultValue = "";
	
	@XmlAttribute
	public String getVariableId() {
		return variableId;
	}
	
	public void setVariableId(String referenceId) {
		this.variableId = referenceId;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	

	@Override
	public String getGUIString() {
		// HTML tags are stripped from the name and the remainder is escaped, so markup cannot
		// reach the GUI string.
		String escapedName = StringUtil.zappHtmlTags(getName());
    	escapedName = StringEscapeUtils.escapeHtml4(escapedName);
	    return this.getClass().getSimpleName() + ": '" + escapedName + "'";
	}

	
	public abstract VariableType getDeclarationType();

	public Variable createVariable() {
		// The created variable gets a random UUID and is linked to this element by that id. Its
		// value can only be set directly, not by reference, and it is granted read access only.
		if (InputGUIType.getType(getClass()).createsNewVariable()) {
			Variable global = new Variable();
			global.setId(UUID.randomUUID().toString());
			global.setType(getDeclarationType());
			global.setValueByReference(false);
			global.setValueByReferenceAllowed(false);
			global.setValueByValueAllowed(true);
			global.setAccessRights(EnumSet.of(AccessMode.Read));
			setVariableId(global.getId());
			return global;
		} else {
			// No variable is created here, but the element still gets a fresh random id, and null
			// is returned.
			setVariableId(UUID.randomUUID().toString());
		}
		return null;
	}
	
	@Override
	public InputGUIDescriptor copy() {
		InputGUIDescriptor clone = (InputGUIDescriptor) super.copy();
		// Together with the new element id from super.copy, the clone no longer points at the
		// original's variable.
		clone.setVariableId(UUID.randomUUID().toString());;
		return clone;
	};

}
