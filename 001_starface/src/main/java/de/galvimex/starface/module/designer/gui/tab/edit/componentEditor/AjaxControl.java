/*
 * Runs the component editor action, then returns its editor form as JSON with the result
 * "success".
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor;

public class AjaxControl extends Control {

	@Override
	public String execute() {
		super.execute();
		setJSONproperty(prepareJSON(componentEditorForm));
		return "success";
	}

}
