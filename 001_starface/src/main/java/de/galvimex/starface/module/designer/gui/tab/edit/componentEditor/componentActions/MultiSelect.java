package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenuEntry;

/**
 * Adds each affected component's id to the multi-selection of the component list.
 */
public class MultiSelect extends ContextMenuEntry<Control> {
    public MultiSelect(String caption, String icon) {
        setCaption(caption);
        setIcon(icon);
    }

    @Override
    public void perform(Control context) throws Exception {
        for (ComponentWrapper<InputGUIObject, Control> wrapper : context.getAffectedElements()) {
            // The call is made once per affected wrapper, in iteration order.
            context.getComponentList().multiSelectComponents(wrapper.getId());
        }
    }

    /**
     * Left empty, so this entry's disabled state is never changed here.
     */
    @Override
    public void updateViewState(Control context) {

    }
}
