/*
 * Removes each selected component from its parent container, detaches its wrapper, clears the
 * component list's cache for its id, and drops the module input variable that belongs to a removed
 * descriptor.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.InputGUIContainer;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class DeleteAction extends ContextMenuEntry<Control> {
    public DeleteAction(String caption, String icon) {
        setCaption(caption);
        setIcon(icon);
    }

    @Override
    public void perform(Control context) throws Exception {
        for (ComponentWrapper<InputGUIObject, Control> wrapper : context.getAffectedElements()) {
            // Each affected wrapper must have a parent wrapping an InputGUIContainer, or the cast
            // or the call fails.
            InputGUIContainer parent = (InputGUIContainer) wrapper.getParent().getWrappedElement();
            parent.removeChild(wrapper.getWrappedElement());
            wrapper.setParent(null);
            // The cache entry is cleared by wrapper id right after detaching.
            context.getComponentList().clearCacheForExecutable(wrapper.getId());
            // Only the removed component's own variable is looked up; a missing variable is
            // skipped.
            if (wrapper.getWrappedElement() instanceof InputGUIDescriptor) {
                String id = ((InputGUIDescriptor) wrapper.getWrappedElement()).getVariableId();
                Variable var = context.getModuleDesigner().getModule().getInputVar(id);
                if (var != null) {
                    context.getModuleDesigner().getModule().removeInputVar(var);
                }
            }
        }
    }

    @Override
    public void updateViewState(Control context) {
        setDisabled(context.getAffectedElements().isEmpty());
    }
}
