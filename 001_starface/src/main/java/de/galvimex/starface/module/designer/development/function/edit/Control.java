/*
 * Serves the function edit sub-view. It dispatches to the development view, returns the view for
 * the component documentation frame, and sets whether documentation is shown on the EditForm
 * injected from conversation scope.
 */
package de.galvimex.starface.module.designer.development.function.edit;

import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

public class Control extends ModuleDesignerBijectionBase 
{
    @Override
	public String execute()
    {
    	return dispatch("moduleDesigner.development");
    }
    
    /***
     * Returns the view of the component config documentation frame
     */
    public String switchDocumentation()
    {
    	// Only the view name is returned. The flag set through setDisplayDocumentation decides
    	// what that frame shows.
    	return "moduleDesigner.development.function.edit.componentEditor.componentConfig.iframe";
    }
    
    public void setDisplayDocumentation(boolean displayDocumentation)
	{
		// This writes straight through to the injected form, so setEditForm must have run first;
		// otherwise editForm is null and this throws.
		editForm.setDisplayDocumentation(displayDocumentation);
	}
    
	///////////////////////////////////////////////////////////////////////////////////////
	// members
    private EditForm editForm;
    
    /***
     * Sets the edit form
     * @param editForm
     */
    @In(name = "moduleDesigner.development.function.edit", scope = ScopeType.CONVERSATION, nested = true)
    public void setEditForm(EditForm editForm)
    {
    	this.editForm = editForm;
    }
}
