/*
 * Context menu entry that removes the currently selected tab through the designer control. It is
 * disabled while no tab is selected.
 */
package de.galvimex.starface.module.designer.gui.tabActions;

import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.designer.gui.Control;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class DeleteTabAction extends ContextMenuEntry<Control> {

    public DeleteTabAction() {
        setCaption("Delete");
        setIcon("delete");
    }

    @Override
    public void perform(Control context) throws Exception {
        InputGUITab tab = context.getGuiConfigForm().getTabList().getSelectedTab();
        // The control's remove method decides what happens to the selection and the module
        // afterwards.
        context.removeTabImpl(tab);
    }

    @Override
    public void updateViewState(Control context) {
        setDisabled(!context.getGuiConfigForm().isAnyTabSelected());
    }
}
