/*
 * Pastes fresh copies of the clipboard above the selected component, in clipboard order, inside
 * that component's parent. Each pasted descriptor that yields a variable gets a renamed input
 * variable in the module. The entry needs exactly one affected element and a clipboard that is not
 * empty.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.InputGUIContainer;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenuEntry;

import java.util.LinkedList;

public class PasteAboveAction extends ContextMenuEntry<Control> {
    public PasteAboveAction(String caption, String icon) {
        setCaption(caption);
        setIcon(icon);
    }

    @Override
    public void perform(Control context) throws Exception {
        // The search runs depth-first from the current tab and returns the first affected wrapper
        // in tree order.
        ComponentWrapper<InputGUIObject, Control> predecessor = findComponent(context, context.getComponentList().getCurrentTab(), new LinkedList<>(context.getAffectedElements()));
        InputGUIContainer parent = (InputGUIContainer) context.getComponentList().getCurrentTab().getWrappedElement();
        // Without a match, the copies go to the start of the current tab.
        int index = 0;
        if (predecessor != null) {
            InputGUIObject first = predecessor.getWrappedElement();
            parent = first.getParent();
            // Inserting at the target's own index pushes it down. With the target at 2 and three
            // copies, the copies land at 2, 3 and 4, and the target moves to 5.
            index = parent.getChildren().indexOf(first);
        }

        for (int i = 0; i < context.getSessionForm().getCopiedGuiComponents().size(); i++) {
            // Each paste inserts a new copy, so one clipboard can be pasted several times.
            InputGUIObject clone = context.getSessionForm().getCopiedGuiComponents().get(i).copy();
            parent.addChild(index + i, clone);
            if (clone instanceof InputGUIDescriptor) {
                Variable var = ((InputGUIDescriptor) clone).createVariable();
                if (var != null) {
                   // The variable name is derived from the clone's name before the variable is
                   // added to the module.
                   context.updateGlobalVariableName(var, clone.getName());
                   context.getModuleDesigner().getModule().addInputVar(var);
                }
            }
        }
    }

    /**
     * Pre-order search that tests a node before its children; the start node itself can match.
     */
    private ComponentWrapper<InputGUIObject, Control> findComponent(Control context, ComponentWrapper<InputGUIObject, Control> componentWrapper, LinkedList<ComponentWrapper<InputGUIObject, Control>> linkedList) {
        if (linkedList.contains(componentWrapper)) {
            return componentWrapper;
        }

        for (ComponentWrapper<InputGUIObject, Control> child : componentWrapper.getChildren()) {
            ComponentWrapper<InputGUIObject, Control> result = findComponent(context, child, linkedList);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    @Override
    public void updateViewState(Control context) {
        // Enabled only when exactly one component is affected and the clipboard holds something.
        setDisabled(context.getAffectedElements().size() != 1 || context.getSessionForm().getCopiedGuiComponents().isEmpty());
    }
}
