/*
 * Context-menu entry that cuts the selected function by running a new copy entry and then a new
 * delete entry against the same context. It is disabled while no function is selected.
 */
package de.galvimex.starface.module.designer.development.functionActions;

import de.galvimex.starface.module.designer.development.Control;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class CutFunctionAction extends ContextMenuEntry<Control>
{

    public CutFunctionAction()
    {
        setCaption("Cut");
        setIcon("cut");
    }

    @Override
    public void perform(Control context) throws Exception
    {
        CopyFunctionAction copyFunction = new CopyFunctionAction();
        DeleteFunctionAction deleteFunction = new DeleteFunctionAction();

        // Copy has to run first, while the function is still selected and still in the module.
        copyFunction.perform(context);
        deleteFunction.perform(context);
    }

    @Override
    public void updateViewState(Control context)
    {
        setDisabled(!context.getDevelopmentForm().isAnyFunctionSelected());
    }

}
