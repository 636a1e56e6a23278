/*
 * Action for a single resource's view. It receives the conversation-scoped ResourceForm through
 * setResourceForm, exposes it to the view, and on execute dispatches the resources tab.
 */
package de.galvimex.starface.module.designer.resources.resource;

import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

public class Control extends ModuleDesignerBijectionBase
{
    private ResourceForm resourceForm;


    public Control()
    {
    }


    @Override
    public String execute()
    {
        // Dispatches the whole resources tab, under the same key the tab's own Control uses.
        return dispatch("moduleDesigner.resources");
    }


    @In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.resources.resource", nested = true)
    public void setResourceForm(ResourceForm r)
    {
        this.resourceForm = r;
    }


    public ResourceForm getResourceForm()
    {
        return resourceForm;
    }
}
