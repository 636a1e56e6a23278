/*
 * Pastes fresh copies of the clipboard directly below the selected component, inside that
 * component's parent, keeping clipboard order. Each copy that is a descriptor gets an input
 * variable in the module when createVariable returns one. With no selection the copies go to the
 * top of the current tab.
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
import java.util.List;

public class PasteBelowAction extends ContextMenuEntry<Control> {
    public PasteBelowAction(String caption, String icon) {
        setCaption(caption);
        setIcon(icon);
    }

    @Override
    public void perform(Control context) throws Exception {
        ComponentWrapper<InputGUIObject, Control> predecessor = findComponent(context, context.getComponentList().getCurrentTab(), new LinkedList<>(context.getAffectedElements()));
        InputGUIContainer parent = (InputGUIContainer) context.getComponentList().getCurrentTab().getWrappedElement();
        // Starting at -1 makes index + 1 + i begin at 0 when no target is found.
        int index = -1;
        if (predecessor != null) {
            InputGUIObject first = predecessor.getWrappedElement();
            parent = first.getParent();
            index = parent.getChildren().indexOf(first);
        }

        for (int i = 0; i < context.getSessionForm().getCopiedGuiComponents().size(); i++) {
            InputGUIObject clone = context.getSessionForm().getCopiedGuiComponents().get(i).copy();
            // With the target at 2 and two copies, the copies land at 3 and 4 and the target stays
            // at 2.
            parent.addChild(index + 1 + i, clone);
            if (clone instanceof InputGUIDescriptor) {
                Variable var = ((InputGUIDescriptor) clone).createVariable();
                if (var != null) {
                    context.updateGlobalVariableName(var, clone.getName());
                    context.getModuleDesigner().getModule().addInputVar(var);
                }
            }
        }
    }

    /**
     * Returns the single element when the list holds exactly one. Otherwise it walks the tree
     * depth-first, removing each visited child from the list, and returns the element once one is
     * left. An empty list is never reduced to one, so it yields null.
     */
    private ComponentWrapper<InputGUIObject, Control> findComponent(Control context, ComponentWrapper<InputGUIObject, Control> topParent, List<ComponentWrapper<InputGUIObject, Control>> elements) {
        if (elements.size() == 1) {
            return elements.get(0);
        }

        for (ComponentWrapper<InputGUIObject, Control> child : topParent.getChildren()) {
            // The list is the LinkedList copy built in perform, so the context's own selection is
            // not changed.
            elements.remove(child);
            ComponentWrapper<InputGUIObject, Control> result = findComponent(context, child, elements);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    @Override
    public void updateViewState(Control context) {
        // Unlike PasteAbove, an empty selection is allowed and pastes at the top of the current
        // tab; two or more affected elements or an empty clipboard disable the entry.
        setDisabled(context.getAffectedElements().size() >= 2 || context.getSessionForm().getCopiedGuiComponents().isEmpty());
    }
}
