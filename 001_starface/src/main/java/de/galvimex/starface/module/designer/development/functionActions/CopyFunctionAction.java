/*
 * Context-menu entry that copies the function selected in the development form into the session
 * clipboard. perform sets the clipboard to a one-element list holding a copy of that function.
 * updateViewState disables the entry while no function is selected.
 */
package de.galvimex.starface.module.designer.development.functionActions;

import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.designer.development.Control;
import de.galvimex.starface.module.ui.ContextMenuEntry;

import java.util.Collections;

public class CopyFunctionAction extends ContextMenuEntry<Control>
{

    public CopyFunctionAction()
    {
        setCaption("Copy");
        setIcon("copy");
    }

    @Override
    public void perform(Control context) throws Exception
    {
        Function function = context.getDevelopmentForm().getFunctionList().getSelectedFunction();

        //copy function and store in local clipboard
        context.getSessionForm().setCopiedFunctions(Collections.singletonList((Function) function.copy()));
    }

    @Override
    public void updateViewState(Control context)
    {
        setDisabled(!context.getDevelopmentForm().isAnyFunctionSelected());
    }

}
