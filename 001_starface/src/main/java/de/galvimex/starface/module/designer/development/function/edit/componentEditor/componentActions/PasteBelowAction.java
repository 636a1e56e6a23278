/*
 * Inserts copies of the session form's copied components directly after the selected element.
 * perform takes that element's parent and index and adds the clones starting one position after
 * it. findComponent works on a LinkedList copy of the affected elements. When that copy holds
 * exactly one entry, it is returned at once. Otherwise findComponent walks the current function's
 * wrapper tree, removing each visited child from the list until one entry is left.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenuEntry;

import java.util.LinkedList;
import java.util.List;

public class PasteBelowAction extends ContextMenuEntry<Control> {

 /**
  * Creates a paste below action.
  *
  * @param caption caption
  * @param icon    icon
  */
 public PasteBelowAction(String caption, String icon) {
  setCaption(caption);
  setIcon(icon);
 }

 @Override
 public void perform(Control context) throws Exception {
  // The LinkedList copy matters because findComponent removes entries from it; the list returned
  // by getAffectedElements is not modified.
  ComponentWrapper<ExecutableObject, Control> predecessor = findComponent(context,
          context.getComponentList().getCurrentFunction(),
          new LinkedList<>(context.getAffectedElements()));
  ExecutableContainer parent = (ExecutableContainer)context.getComponentList().getCurrentFunction().getWrappedElement();
  // Without a match, the offset below makes insertion start at position 0 of the current function.
  int index = -1;
  if (predecessor != null) {
   ExecutableObject first = predecessor.getWrappedElement();
   parent = first.getParent();
   // Example: with the selected element at index 2 and three clones, addChild is called with 3, 4
   // and 5, so the clones follow it in order.
   index = parent.getChildren().indexOf(first);
  }

  List<ExecutableObject> clones = ExecutableObject.copyElements(context.getSessionForm().getCopiedDevComponents());

  for (int i = 0; i < clones.size(); i++)
   parent.addChild(index + 1 + i, clones.get(i));
 }

 private ComponentWrapper<ExecutableObject, Control> findComponent(Control context,
                                                                   ComponentWrapper<ExecutableObject, Control> topParent,
                                                                   List<ComponentWrapper<ExecutableObject, Control>> elements) {
  // With a single affected element, this returns it without visiting the tree; an empty list never
  // reaches size one, so the walk ends with null.
  if (elements.size() == 1)
   return elements.get(0);

  for (ComponentWrapper<ExecutableObject, Control> child : topParent.getChildren()) {
   elements.remove(child);
   ComponentWrapper<ExecutableObject, Control> result = findComponent(context, child, elements);
   if (result != null)
    return result;
  }

  return null;
 }

 @Override
 public void updateViewState(Control context) {
  // Allows zero or one affected element; with zero, the clones are pasted at the top of the
  // current function.
  setDisabled(context.getAffectedElements().size() >= 2 || context.getSessionForm().getCopiedDevComponents().isEmpty());
 }
}
