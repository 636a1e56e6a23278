/*
 * Context-menu entry that adds each function in the session clipboard to the module and selects
 * each one as it is added. With several entries, the last one pasted ends up selected.
 */
package de.galvimex.starface.module.designer.development.functionActions;

import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.designer.development.Control;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class PasteFunctionAction extends ContextMenuEntry<Control>
{

    public PasteFunctionAction()
    {
        setCaption("Paste");
        setIcon("paste");
    }

    @Override
    public void perform(Control context) throws Exception
    {
        //copy all functions from local clipboard
        for (Function function : context.getSessionForm().getCopiedFunctions())
        {
            // The clipboard object itself is never added; each paste adds a distinct copy, so the
            // same clipboard can be pasted again.
            Function copy = (Function) function.copy();
            context.addNewFunction(copy);
            context.getDevelopmentForm().selectFunction(copy);
        }
    }

    @Override
    public void updateViewState(Control context)
    {
        //disable this entry if the clipboard is empty
        setDisabled(context.getSessionForm().getCopiedFunctions().isEmpty());
    }

}
