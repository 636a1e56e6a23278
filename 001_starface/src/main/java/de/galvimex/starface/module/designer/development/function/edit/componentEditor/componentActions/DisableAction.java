/*
 * Marks the selected executables as disabled by calling disable on each wrapped element. The menu
 * entry is offered only when at least one selected element is neither a comment statement nor
 * already disabled. A selection of comments alone therefore never enables it.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.statement.CommentStatement;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class DisableAction extends ContextMenuEntry<Control> {

 /**
  * Creates a disable action.
  *
  * @param caption caption
  * @param icon    icon
  */
 public DisableAction(String caption, String icon) {
  setCaption(caption);
  setIcon(icon);
 }

 /**
  * Disables an element
  *
  * @param parent Element
  */
 private void disable(ExecutableObject parent) {
  parent.disable();
 }

 @Override
 public void perform(Control context) throws Exception {

  for (ComponentWrapper<ExecutableObject, Control> wrapper : context.getAffectedElements()) {
   // Every affected element is disabled, including comment statements and already disabled ones;
   // the filter applies only to the menu state.
   disable(wrapper.getWrappedElement());
  }
 }

 @Override
 public void updateViewState(Control context) {

  for (ComponentWrapper<ExecutableObject, Control> wrapper : context.getAffectedElements()) {
   if (!(wrapper.getWrappedElement() instanceof CommentStatement) && !wrapper.isDisabled()) {
    setDisabled(false);
    return;
   }
  }

  // For example, a selection of one comment and one already disabled statement ends here and greys
  // out the entry.
  setDisabled(true);
 }
}
