package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenuEntry;

/**
 * Select all nodes between the first and last selected element.
 * <p>
 * It is used in the component tree, inside of the context menu.
 *
 */
public class RangeSelect extends ContextMenuEntry<Control> {
    public RangeSelect(String caption, String icon) {
        setCaption(caption);
        setIcon(icon);
    }

    @Override
    public void perform(Control context) throws Exception {
        // Each affected element's id is passed in turn to rangeSelectComponents; with no affected
        // elements the action does nothing.
        for (ComponentWrapper<InputGUIObject, Control> element : context.getAffectedElements()) {
            // The selection range is resolved by the component list, not by this loop.
            context.getComponentList().rangeSelectComponents(element.getId());
        }
    }

    @Override
    public void updateViewState(Control context) {
        // no need for updates
    }
}
