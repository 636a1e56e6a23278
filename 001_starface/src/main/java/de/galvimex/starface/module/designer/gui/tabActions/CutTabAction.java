/*
 * Context menu entry that cuts the selected tab. It runs a copy and then a delete on the same
 * context, and is disabled while no tab is selected.
 */
package de.galvimex.starface.module.designer.gui.tabActions;

import de.galvimex.starface.module.designer.gui.Control;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class CutTabAction extends ContextMenuEntry<Control> {

    public CutTabAction() {
        setCaption("Cut");
        setIcon("cut");
    }

    @Override
    public void perform(Control context) throws Exception {
        CopyTabAction copy = new CopyTabAction();
        DeleteTabAction delete = new DeleteTabAction();
        // Copy must run first: both actions read the selected tab, and the delete removes it.
        copy.perform(context);
        delete.perform(context);
    }

    @Override
    public void updateViewState(Control context) {
        setDisabled(!context.getGuiConfigForm().isAnyTabSelected());
    }
}
