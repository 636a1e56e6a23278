/*
 * Exposes the selected timer's conversation-scoped EditForm to the settings tab. execute does
 * nothing beyond returning "success", so the page renders whatever setEditForm received.
 */
package de.galvimex.starface.module.designer.timer.timer.edit;

import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

public class Control extends ModuleDesignerBijectionBase
{
	private EditForm editForm;

	@Override
	public String execute()
	{
		return "success";
	}

	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.timer.timer.edit", nested = true)
	public void setEditForm(final EditForm edit)
	{
		editForm = edit;
	}

	public EditForm getEditForm()
	{
		return editForm;
	}
}
