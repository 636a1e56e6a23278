/*
 * Ajax version of the languages tab action. It runs the base update of the bundles and then
 * answers with a JSON object holding a success flag and the name of the edited tab.
 */
package de.galvimex.starface.module.designer.gui.tab.languages;

import net.sf.json.JSONObject;

public class AjaxControl extends Control {
	private static final long serialVersionUID = 1L;

	@Override
    public String execute() {
        // Runs the resource bundle update before the tab name is read, so the reply reflects the
        // updated tab.
        super.execute();
        setJSONproperty(
                new JSONObject()
                        .element("SUCCESS", true)
                        .element("tabName", languagesForm.getInputGUITab().getName())
        );
        return "success";
    }
}
