/*
 * Removes each selected element from the executable tree. The element is taken out of the
 * container wrapped by its parent wrapper. The wrapper's parent link is then cleared, and the
 * component list's cache entry for the wrapper's id is dropped.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class DeleteAction extends ContextMenuEntry<Control> {

 /**
  * Creates a delete action.
  *
  * @param caption caption
  * @param icon    icon
  */
 public DeleteAction(String caption, String icon) {
  setCaption(caption);
  setIcon(icon);
 }

 @Override
 public void perform(Control context) throws Exception {
  for (ComponentWrapper<ExecutableObject, Control> wrapper : context.getAffectedElements()) {
   // The parent wrapper must wrap an ExecutableContainer, or the cast throws ClassCastException.
   ExecutableContainer parent = ((ExecutableContainer)(wrapper.getParent()).getWrappedElement());
   parent.removeChild(wrapper.getWrappedElement());
   wrapper.setParent(null);
   context.getComponentList().clearCacheForExecutable(wrapper.getId());
  }
 }

 @Override
 public void updateViewState(Control context) {
  // Deleting needs at least one affected element.
  setDisabled(context.getAffectedElements().isEmpty());
 }
}
