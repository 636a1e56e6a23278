/*
 * Re-enables the selected executables. For each one it clears the disabled flag on the element and
 * every ancestor up to the root, then on the element and all of its descendants. The view state
 * mirrors DisableAction: the entry is offered only when some selected non-comment element is
 * disabled.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.statement.CommentStatement;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class EnableAction extends ContextMenuEntry<Control> {

 /**
  * Creates an enable action.
  *
  * @param caption caption
  * @param icon    icon
  */
 public EnableAction(String caption, String icon) {
  setCaption(caption);
  setIcon(icon);
 }

 /**
  * Enables an element and all of its children recursively
  *
  * @param parent Element
  */
 private void enableDown(ExecutableObject parent) {
  // Children are visited only when the element is an ExecutableContainer; any other object ends
  // the recursion.
  parent.setDisabled(false);

  if (parent instanceof ExecutableContainer)
   for (ExecutableObject child : ((ExecutableContainer) parent).getChildren()) {
    enableDown(child);
   }
 }

 /**
  * Enables all parents of an element
  *
  * @param child child
  */
 private void enableUp(ExecutableObject child) {
  child.setDisabled(false);

  // Recursion stops at the element whose parent is null, the top of the tree.
  if (child.getParent() != null)
   enableUp(child.getParent());
 }

 @Override
 public void perform(Control context) throws Exception {

  for (ComponentWrapper<ExecutableObject, Control> wrapper : context.getAffectedElements()) {
   // Ancestors are enabled first so the element does not end up under a disabled parent; the
   // element itself is set in both calls.
   enableUp(wrapper.getWrappedElement());
   enableDown(wrapper.getWrappedElement());
  }
 }

 @Override
 public void updateViewState(Control context) {

  for (ComponentWrapper<ExecutableObject, Control> wrapper : context.getAffectedElements()) {
   if (!(wrapper.getWrappedElement() instanceof CommentStatement) && wrapper.isDisabled()) {
    setDisabled(false);
    return;
   }
  }

  setDisabled(true);
 }
}
