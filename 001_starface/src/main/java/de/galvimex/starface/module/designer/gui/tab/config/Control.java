/*
 * Serves the tab settings view and renames the tab. setName writes the request's tabName onto the
 * current tab of the conversation-scoped ConfigForm, then passes "success" through validateModule.
 */
package de.galvimex.starface.module.designer.gui.tab.config;

import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

public class Control extends ModuleDesignerBijectionBase {

	/**
	 * Package-private so the AjaxControl subclass in this package can read the current tab from
	 * it.
	 */
	ConfigForm tabCofigForm;
	private String tabName;

	@Override
	public String execute() {
		return dispatch(validateModule("moduleDesigner.gui.configContent"));
	}

	public String setName() {
		// Both the injected form and the tabName parameter are required, and if either is missing
		// nothing is renamed.
		if (tabCofigForm == null || tabName == null)
			return "error";

		InputGUITab tab = tabCofigForm.getCurrentTab();
		tab.setName(tabName);
		return validateModule("success");
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.gui.tab.config", nested = true)
	public void setTabForm(ConfigForm tabForm) {
		this.tabCofigForm = tabForm;
	}
}
