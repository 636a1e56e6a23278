/*
 * Disables the selected components together with all their descendants. The entry is enabled while
 * at least one affected wrapper is still enabled.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.gui.InputGUIContainer;
import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class DisableAction extends ContextMenuEntry<Control> {
    public DisableAction(String caption, String icon) {
        setCaption(caption);
        setIcon(icon);
    }

    /**
     * Recurses into containers only; a plain object ends the recursion after its own flag is set.
     */
    private void disable(InputGUIObject inputGUIObject) {
        inputGUIObject.setDisabled(true);
        if (inputGUIObject instanceof InputGUIContainer) {
            for (InputGUIObject child : ((InputGUIContainer) inputGUIObject).getChildren()) {
                disable(child);
            }
        }
    }

    @Override
    public void perform(Control context) throws Exception {
        for (ComponentWrapper<InputGUIObject, Control> wrapper : context.getAffectedElements()) {
            disable(wrapper.getWrappedElement());
        }
    }

    @Override
    public void updateViewState(Control context) {
        // An empty selection or one where everything is already disabled leaves the entry
        // disabled.
        for (ComponentWrapper<InputGUIObject, Control> wrapper : context.getAffectedElements()) {
            if (!wrapper.isDisabled()) {
                setDisabled(false);
                return;
            }
        }

        setDisabled(true);
    }
}
