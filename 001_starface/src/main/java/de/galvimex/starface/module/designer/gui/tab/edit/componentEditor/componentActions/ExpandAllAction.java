/*
 * Context menu entry that expands selected containers: each one that allows subcomponents is set
 * extended, and all its descendants are set extended and visible. It is enabled when at least one
 * affected wrapper allows subcomponents.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class ExpandAllAction extends ContextMenuEntry<Control> {
    public ExpandAllAction(String caption, String icon) {
        setCaption(caption);
        setIcon(icon);
    }

    /**
     * Depth-first recursion over the wrapper tree; it returns at leaves.
     */
    protected void expand(ComponentWrapper<InputGUIObject, Control> parent) {
        parent.setDisplayExtended(true);
        parent.setVisible(true);

        for (ComponentWrapper<InputGUIObject, Control> child : parent.getChildren()) {
            expand(child);
        }
    }

    @Override
    public void perform(Control context) throws Exception {
        // The selected wrapper's own visibility is left unchanged; only its descendants are made
        // visible.
        for (ComponentWrapper<InputGUIObject, Control> wrapper : context.getAffectedElements()) {
            if (wrapper.isSubcomponentsAllowed()) {
                wrapper.setDisplayExtended(true);

                for (ComponentWrapper<InputGUIObject, Control> child : wrapper.getChildren()) {
                    expand(child);
                }
            }
        }
    }

    @Override
    public void updateViewState(Control context) {
        for (ComponentWrapper<InputGUIObject, Control> wrapper : context.getAffectedElements()) {
            if (wrapper.isSubcomponentsAllowed()) {
                setDisabled(false);
                return;
            }
        }
        setDisabled(true);
    }
}
