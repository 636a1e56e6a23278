package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentActions;

import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ContextMenuEntry;

/**
 * Selects all elements on a page.
 * <p>
 * It is used in the component tree, inside of the context menu.
 *
 */
public class SelectAllAction extends ContextMenuEntry<Control> {
    public SelectAllAction(String caption, String icon) {
        setCaption(caption);
        setIcon(icon);
    }

    @Override
    public void perform(Control context) throws Exception {
        // The scope comes from the component list alone; the context's affected elements are not
        // consulted here.
        context.getComponentList().completeSelectComponents();
    }

    @Override
    public void updateViewState(Control context) {
        // as soon as we have components, they are selectable
        setDisabled(context.getComponentList().getCurrentTab().getChildren().isEmpty());
    }
}
