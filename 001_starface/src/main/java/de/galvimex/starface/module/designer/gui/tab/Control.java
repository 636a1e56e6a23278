/*
 * Handles a tab switch in the GUI tab editor. It takes the TabForm from conversation scope,
 * re-initialises only the sub form behind the active tab with that tab and the module, and returns
 * the config form's current tab name and id plus the active tab id as JSON.
 */
package de.galvimex.starface.module.designer.gui.tab;

import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

import net.sf.json.JSONObject;

public class Control extends ModuleDesignerBijectionBase {
	private TabForm tabForm;

	@Override
	public String execute() {
		// Without a TabForm in the conversation, no form is refreshed and no JSON is set, but the
		// same view is still returned.
		if (tabForm != null) {
			// The settings tab has no branch here, so its ConfigForm keeps whatever TabForm.init
			// last gave it.
			if (tabForm.getTabList().getActiveTab().equals(tabForm.preview))
				tabForm.getPreview().init(tabForm.getTab(), module);
			else if (tabForm.getTabList().getActiveTab().equals(tabForm.languages))
				tabForm.getLanguagesForm().init(tabForm.getTab(), module);
			else if (tabForm.getTabList().getActiveTab().equals(tabForm.edit))
				tabForm.getEdit().init(tabForm.getTab(), module);

			setJSONproperty(new JSONObject().element("name", tabForm.getConfig().getCurrentTab().getName())
					.element("id", tabForm.getConfig().getCurrentTab().getId())
					.element("tab", tabForm.getTabList().getActiveTabId()));
		}
		return "moduleDesigner.gui.configContent";
	}

	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.gui.tab", nested = true)
	public void setTabForm(final TabForm tabForm) {
		this.tabForm = tabForm;
	}
}
