/*
 * Inserts copies of the session form's copied components directly before the selected element.
 * perform searches the current function's wrapper tree depth first for the first wrapper that is
 * among the affected elements. It takes that element's parent and position and adds the clones
 * there in order. Without a match, the clones go to the start of the current function.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenuEntry;

import java.util.LinkedList;
import java.util.List;

public class PasteAboveAction extends ContextMenuEntry<Control> {

 /**
  * Creates a paste above action.
  *
  * @param caption caption
  * @param icon    icon
  */
 public PasteAboveAction(String caption, String icon) {
  setCaption(caption);
  setIcon(icon);
 }

 @Override
 public void perform(Control context) throws Exception {
  ComponentWrapper<ExecutableObject, Control> predecessor = findComponent(context,
          context.getComponentList().getCurrentFunction(),
          new LinkedList<>(context.getAffectedElements()));
  ExecutableContainer parent = (ExecutableContainer)context.getComponentList().getCurrentFunction().getWrappedElement();
  // Index 0 puts the paste at the top of the current function when no selected wrapper is found.
  int index = 0;
  if (predecessor != null) {
   ExecutableObject first = predecessor.getWrappedElement();
   parent = first.getParent();
   // Example: if the selected element sits at index 2, three clones land at 2, 3 and 4, and the
   // selected element moves to index 5.
   index = parent.getChildren().indexOf(first);
  }

  // The result of copyElements is inserted, not the stored list itself.
  List<ExecutableObject> clones = ExecutableObject.copyElements(context.getSessionForm().getCopiedDevComponents());

  for (int i = 0; i < clones.size(); i++)
   parent.addChild(index+i, clones.get(i));
 }

 private ComponentWrapper<ExecutableObject, Control> findComponent(Control context,
                                                                   ComponentWrapper<ExecutableObject, Control> topParent,
                                                                   List<ComponentWrapper<ExecutableObject, Control>> elements) {
  // This check runs before the children are searched, so the search is pre-order and a matching
  // parent wins over matching descendants; context is not used.
  if (elements.contains(topParent))
   return topParent;

  for (ComponentWrapper<ExecutableObject, Control> child : topParent.getChildren()) {
   ComponentWrapper<ExecutableObject, Control> result = findComponent(context, child, elements);
   if (result != null)
    return result;
  }

  return null;
 }

 @Override
 public void updateViewState(Control context) {
  // Needs exactly one affected element and a non-empty set of copied components.
  setDisabled(context.getAffectedElements().size() != 1 || context.getSessionForm().getCopiedDevComponents().isEmpty());
 }
}
