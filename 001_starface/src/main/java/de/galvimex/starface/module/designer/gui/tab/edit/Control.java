/*
 * Request actions for the edit tab. execute dispatches the full designer GUI view,
 * setDisplayDocumentation writes a request flag into the conversation-scoped EditForm, and
 * switchDocumentation returns the component config view.
 */
package de.galvimex.starface.module.designer.gui.tab.edit;

import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

public class Control extends ModuleDesignerBijectionBase {
	private EditForm editForm;

	@Override
	public String execute() {
		return dispatch("moduleDesigner.gui");
	}

	public String switchDocumentation() {
		return "moduleDesigner.gui.tab.edit.componentEditor.componentConfig";
	}

	public void setDisplayDocumentation(boolean displayDocumentation) {
		// Depends on setEditForm having injected the form, because editForm is null otherwise.
		editForm.setDisplayDocumentation(displayDocumentation);
	}

	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.gui.tab.edit", nested = true)
	public void setEditForm(EditForm editForm) {
		this.editForm = editForm;
	}

	public EditForm getEditForm() {
		return editForm;
	}
}
