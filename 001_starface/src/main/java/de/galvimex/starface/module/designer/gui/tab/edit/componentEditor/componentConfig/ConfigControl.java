/*
 * Handles a submitted component configuration. The conversation-scoped editor form and config form
 * are injected through the two setters, then execute lets the subclass apply the change through
 * update. It answers with the editor's JSON and the iframe result. When update reports a changed
 * variable, the dispatched result is also passed through module validation; a change to the
 * component alone skips that step.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig;

import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.ComponentEditorForm;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.Control;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ConfigControl<F extends ComponentConfigForm<?>> extends ModuleDesignerBijectionBase {

	protected final static Logger log = LogManager.getLogger(ConfigControl.class);

	/**
	 * Equals TILE_DEF_PREAMBLE followed by ".iframe".
	 */
	protected final String RESULT = "moduleDesigner.gui.tab.edit.componentEditor.componentConfig.iframe";
	protected ComponentEditorForm componentEditorForm;
	protected F componentConfigForm;

	public final String execute() {
		// With either form missing, the call logs an error and returns the bare result without
		// calling update or dispatch.
		if (componentConfigForm == null) {
			log.error("Submit without a component form!");
			setJSONproperty(new Control().prepareJSON(this.componentEditorForm));
			return RESULT;
		}

		if (componentEditorForm == null) {
			log.error("Submit without an edit form!");
			setJSONproperty(new Control().prepareJSON(this.componentEditorForm));
			return RESULT;
		}

		boolean updatedVariable = update();

		if (updatedVariable) { // if a variable is edited, the module must be validated!
			setJSONproperty(new Control().prepareJSON(this.componentEditorForm));
			return validateModule(dispatch(RESULT));
		} else {// if a component was edited, we dont need to validate the module, but only new tree and block are required
			setJSONproperty(new Control().prepareJSON(this.componentEditorForm));
			return dispatch(RESULT);
		}
	}

	/**
	 * Subclasses apply the submitted values and return true only when a variable, not just the
	 * component, was changed.
	 */
	public abstract boolean update();

	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.gui.tab.edit.componentEditor.componentConfig", nested = true)
	public final void setComponentForm(F componentForm) {
		this.componentConfigForm = componentForm;
	}

	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.gui.tab.edit.componentEditor", nested = true)
	public final void setEditForm(ComponentEditorForm componentEditorForm) {
		this.componentEditorForm = componentEditorForm;
	}
}
