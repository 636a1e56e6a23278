/*
 * Context-menu entry that removes the function selected in the development form, through the
 * control's removeFunctionImpl. updateViewState disables it while no function is selected.
 */
package de.galvimex.starface.module.designer.development.functionActions;

import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.designer.development.Control;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class DeleteFunctionAction extends ContextMenuEntry<Control>
{

    public DeleteFunctionAction()
    {
        setCaption("Delete");
        setIcon("delete");
    }

    @Override
    public void perform(Control context) throws Exception
    {
        //remove the selected function from the module
        Function function = context.getDevelopmentForm().getFunctionList().getSelectedFunction();
        // CutFunctionAction calls this perform right after copying, so it acts on the same
        // selection.
        context.removeFunctionImpl(function);
    }

    @Override
    public void updateViewState(Control context)
    {
        setDisabled(!context.getDevelopmentForm().isAnyFunctionSelected());
    }

}
