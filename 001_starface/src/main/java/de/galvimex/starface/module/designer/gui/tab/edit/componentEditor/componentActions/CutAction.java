/*
 * Cut is a copy into the session clipboard followed by a delete of the same selection, enabled
 * whenever anything is selected.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentActions;

import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class CutAction extends ContextMenuEntry<Control> {
    public CutAction(String caption, String icon) {
        setCaption(caption);
        setIcon(icon);
    }

    @Override
    public void perform(Control context) throws Exception {
        // Helper instances are used only for perform, so their caption and icon stay empty.
        CopyAction copy = new CopyAction("", "");
        DeleteAction delete = new DeleteAction("", "");
        // Copy must run first, while the selected components are still attached to the tab.
        copy.perform(context);
        delete.perform(context);
    }

    @Override
    public void updateViewState(Control context) {
        setDisabled(context.getAffectedElements().isEmpty());
    }
}
