/*
 * Context menu entry that collapses the selected containers in the component tree. Each selected
 * wrapper that allows subcomponents is set not extended but stays visible, while every descendant
 * below it is set not extended and hidden. The entry is enabled when at least one affected wrapper
 * allows subcomponents.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class CollapseAllAction extends ContextMenuEntry<Control> {
    public CollapseAllAction(String caption, String icon) {
        setCaption(caption);
        setIcon(icon);
    }

    /**
     * Depth-first recursion; a leaf has no children, so the loop ends there.
     */
    protected void collapse(ComponentWrapper<InputGUIObject, Control> parent) {
        parent.setDisplayExtended(false);
        parent.setVisible(false);

        for (ComponentWrapper<InputGUIObject, Control> child : parent.getChildren()) {
            collapse(child);
        }
    }

    @Override
    public void perform(Control context) throws Exception {
        // Wrappers that cannot hold subcomponents are skipped, so a mixed selection collapses only
        // its containers.
        for (ComponentWrapper<InputGUIObject, Control> wrapper : context.getAffectedElements()) {
            if (wrapper.isSubcomponentsAllowed()) {
                wrapper.setDisplayExtended(false);

                for (ComponentWrapper<InputGUIObject, Control> child : wrapper.getChildren()) {
                    collapse(child);
                }
            }
        }
    }

    @Override
    public void updateViewState(Control context) {
        // Stops at the first container found; an empty selection or one with no containers
        // disables the entry.
        for (ComponentWrapper<InputGUIObject, Control> wrapper : context.getAffectedElements()) {
            if (wrapper.isSubcomponentsAllowed()) {
                setDisabled(false);
                return;
            }
        }
        setDisabled(true);
    }
}
