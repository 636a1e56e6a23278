/*
 * Struts action for the tab list. execute only returns "success", while the conversation-scoped
 * TabListForm injected through setTabListForm is exposed to the view by getTabListForm.
 */
package de.galvimex.starface.module.designer.gui.tabList;

import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

public class Control
extends ModuleDesignerBijectionBase
{
	private TabListForm	tabListForm;

	public TabListForm getTabListForm()
	{
		return tabListForm;
	}

	@Override
	public String execute()
	{
		return "success";
	}

	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.gui.tabList", nested = true)
	public void setTabListForm(final TabListForm tabListForm)
	{
		this.tabListForm = tabListForm;
	}
}
