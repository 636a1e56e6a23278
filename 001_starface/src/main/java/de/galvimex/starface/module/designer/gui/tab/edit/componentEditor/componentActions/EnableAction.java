/*
 * Enables the selected components, every ancestor up to the root and every descendant. The entry
 * is enabled while at least one affected wrapper is disabled.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.gui.InputGUIContainer;
import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class EnableAction extends ContextMenuEntry<Control> {
    public EnableAction(String caption, String icon) {
        setCaption(caption);
        setIcon(icon);
    }

    private void enableDown(InputGUIObject inputGUIObject) {
        inputGUIObject.setDisabled(false);
        if (inputGUIObject instanceof InputGUIContainer) {
            for (InputGUIObject child : ((InputGUIContainer) inputGUIObject).getChildren()) {
                enableDown(child);
            }
        }
    }
    /**
     * Walks getParent until it returns null, so the whole ancestor chain up to the root is
     * enabled.
     */
    private void enableUp(InputGUIObject inputGUIObject) {
        inputGUIObject.setDisabled(false);
        if (inputGUIObject.getParent() != null) {
            enableUp(inputGUIObject.getParent());
        }
    }

    @Override
    public void perform(Control context) throws Exception {
        for (ComponentWrapper<InputGUIObject, Control> wrapper : context.getAffectedElements()) {
            // Both directions are needed: enabling only downward would leave the component under a
            // still disabled ancestor.
            enableUp(wrapper.getWrappedElement());
            enableDown(wrapper.getWrappedElement());
        }
    }

    @Override
    public void updateViewState(Control context) {
        // Mirrors DisableAction: the first disabled wrapper enables the entry, and an empty
        // selection disables it.
        for (ComponentWrapper<InputGUIObject, Control> wrapper : context.getAffectedElements()) {
            if (wrapper.isDisabled()) {
                setDisabled(false);
                return;
            }
        }

        setDisabled(true);
    }
}
