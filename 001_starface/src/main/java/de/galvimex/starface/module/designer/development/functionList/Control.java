/*
 * Action for the development function list. execute only reports "success", and the list form is
 * handed in through setListForm, whose annotation names the conversation-scoped entry
 * "moduleDesigner.development.functionList".
 */
package de.galvimex.starface.module.designer.development.functionList;

import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

public class Control extends ModuleDesignerBijectionBase
{

    private FunctionListForm functionListForm;


    public Control()
    {
    }

    public String execute()
    {
        return "success";
    }


    @In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.development.functionList", nested = true)
    public void setListForm(FunctionListForm functionListForm)
    {
        this.functionListForm = functionListForm;
    }

}
