package de.galvimex.starface.module.designer.resources.resource.edit;

import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base control for applying the edit form of a resource
 * 
 */
public abstract class ConfigControl<F extends ResourceConfigForm> extends ModuleDesignerBijectionBase {

	protected static final Logger log = LogManager.getLogger(ConfigControl.class);
	protected final String RESULT = "moduleDesigner.resources";
	protected F resourceConfigForm;

	/**
	 * Checks that an edit form is bound, applies it, then dispatches to the resources page. Module
	 * validation runs only when update() asks for it.
	 */
	public final String execute() {
		// With no bound edit form there is nothing to apply, so update() is skipped and "error" is
		// returned.
		if (resourceConfigForm == null) {
			log.error("Submit without a component form!");
			return "error";
		}
		// RESULT is dispatched on both paths; only a true result from update() routes it through
		// module validation.
		if (update()) {
			return validateModule(dispatch(RESULT));
		} else
			return dispatch(RESULT);
	}

	/**
	 * Applies the submitted form.
	 * 
	 * @return true if the module is to be validated afterwards
	 */
	public abstract boolean update();

	/**
	 * @param e
	 *            the edit form to set
	 */
	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.resources.resource.edit", nested = true)
	public void setEdit(F e) {
		this.resourceConfigForm = e;
	}

	/**
	 * @return the edit
	 */
	public F getEdit() {
		return resourceConfigForm;
	}
}
