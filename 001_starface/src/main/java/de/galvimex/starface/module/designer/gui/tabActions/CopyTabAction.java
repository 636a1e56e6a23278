/*
 * Context menu entry that copies the selected designer tab. It stores one independent copy of that
 * tab as the session's clipboard, replacing whatever was copied before, and is disabled while no
 * tab is selected.
 */
package de.galvimex.starface.module.designer.gui.tabActions;

import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.designer.gui.Control;
import de.galvimex.starface.module.ui.ContextMenuEntry;

import java.util.Collections;

public class CopyTabAction extends ContextMenuEntry<Control> {

    public CopyTabAction() {
        setCaption("Copy");
        setIcon("copy");
    }

    @Override
    public void perform(Control context) throws Exception {
        InputGUITab tab = context.getGuiConfigForm().getTabList().getSelectedTab();
        // Stores a copy rather than the tab itself, so later edits to the tab leave the clipboard
        // unchanged.
        context.getSessionForm().setCopiedTabs(Collections.singletonList(tab.copy()));
    }

    @Override
    public void updateViewState(Control context) {
        setDisabled(!context.getGuiConfigForm().isAnyTabSelected());
    }
}
