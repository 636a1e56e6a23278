package de.galvimex.starface.module.designer.resources.resourcesList;

import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

/**
 * Control for the overview of a module's resources.
 */
public class Control extends ModuleDesignerBijectionBase {

	private ResourceListForm resourceListForm;

	/**
	 * @return the resourceListForm
	 */
	public ResourceListForm getResourceListForm() {

		return resourceListForm;
	}

	/**
	 * Results in a page with an overview of the contained resources
	 */
	public String execute() {
		
		// The overview is always passed through module validation; unlike ConfigControl, no update
		// step decides this.
		return validateModule(dispatch("moduleDesigner.resources"));
	}

	/**
	 * @param resourceListForm
	 *            the resourceListForm to set
	 */
	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.resources.resourceList", nested = true)
	public void setResourceListForm(ResourceListForm resourceListForm) {
		this.resourceListForm = resourceListForm;
	}
}
