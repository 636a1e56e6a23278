/*
 * Holds the editable settings of one GUI input component on the edit page. The component and its
 * variable are fixed at construction, while name, description, default value, help URL and short
 * and long descriptions are plain mutable strings. The tile name picks the view through
 * getTilesDefName. The id and variable-name getters fall back to an empty string when the
 * component or variable is null, so the view never has to handle a missing value there.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.InputGUIObject;

public abstract class ComponentConfigForm<I extends InputGUIObject> {
	/**
	 * Prefix joined with a dot to each subclass's tile name to form the full view definition name.
	 */
	public static final String TILE_DEF_PREAMBLE = "moduleDesigner.gui.tab.edit.componentEditor.componentConfig";
	
	private final String tileName;
	/**
	 * The text fields start empty rather than null, and the constructor does not fill them from
	 * the component, so callers must set them through the setters.
	 */
	private String componentName = "";
	private String componentDescription = "";
	private String componentDefaultValue = "";
	private String componentHelpUrl = "";
	private final I configuredComponent;
	private final Variable configuredVariable;
	private String shortDescription = "";
	private String longDescription = "";
	
	public ComponentConfigForm(I descriptor, Variable configuredVar, String tileName) {
		this.configuredComponent = descriptor;
		this.configuredVariable = configuredVar;
		this.tileName = tileName;
	}

	/**
	 * For the tile name "textInputComponent" this yields
	 * "moduleDesigner.gui.tab.edit.componentEditor.componentConfig.textInputComponent".
	 */
	public final String getTilesDefName() {
		return TILE_DEF_PREAMBLE + "." + this.tileName;
	}
	
	/**
	 * Returns an empty string instead of null when the form was built without a variable.
	 */
	public final String getVariableName() {
		if (this.configuredVariable != null) {
			return this.configuredVariable.getName();
		} else {
			return "";
		}
	}


	public final void setComponentName(String componentName) {
		this.componentName = componentName;
	}


	public final String getComponentId() {
		if (this.configuredComponent != null) {
			return this.configuredComponent.getId();
		} else {
			return "";
		}
	}


	public final String getComponentName() {
		return this.componentName;
	}


	public final String getComponentDescription() {
		return this.componentDescription;
	}


	public final void setComponentDescription(String componentDescription) {
		this.componentDescription = componentDescription;
	}
	
	public final String getComponentDefaultValue() {
		return this.componentDefaultValue;
	}


	public final void setComponentDefaultValue(String componentDefaultValue) {
		this.componentDefaultValue = componentDefaultValue;
	}


	public final String getComponentHelpUrl() {
		return this.componentHelpUrl;
	}


	public final void setComponentHelpUrl(String componentHelpUrl) {
		this.componentHelpUrl = componentHelpUrl;
	}


	public final void setShortDescription(String desc) {
    	this.shortDescription = desc;	
	}
	
	public final void setLongDescription(String desc) {
    	this.longDescription = desc;	
	}

	
	public final String getShortDescription() {
    	return this.shortDescription;
    }


	public final String getLongDescription() {
    	return this.longDescription;
    }


	public I getConfiguredComponent() {
		return this.configuredComponent;
	}


	public Variable getConfiguredVariable() {
		return configuredVariable;
	}
	
}
