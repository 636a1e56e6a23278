/*
 * Copies the selected executables of the current function into the session form, where the paste
 * actions read them. perform unwraps the affected wrappers into a set and hands it to the
 * function's copyTree. The returned list is stored as the copied components.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenuEntry;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class CopyAction extends ContextMenuEntry<Control> {

 /**
  * Creates a copy action.
  *
  * @param caption caption
  * @param icon    icon
  */
 public CopyAction(String caption, String icon) {
  setCaption(caption);
  setIcon(icon);
 }

 @Override
 public void perform(Control context) throws Exception {
  // Collecting into a set drops duplicate elements and keeps no selection order.
  Set<ExecutableObject> affected = context.getAffectedElements()
          .stream()
          .map(ComponentWrapper::getWrappedElement)
          .collect(Collectors.toSet());
  // Assumes the current function wrapper wraps a Function; otherwise the cast throws
  // ClassCastException.
  Function func = ((Function)context.getComponentList().getCurrentFunction().getWrappedElement());
  List<ExecutableObject> copy = func.copyTree(affected);
  context.getSessionForm().setCopiedDevComponents(copy);
 }

 @Override
 public void updateViewState(Control context) {
  // Copying needs at least one affected element.
  setDisabled(context.getAffectedElements().isEmpty());
 }

}
