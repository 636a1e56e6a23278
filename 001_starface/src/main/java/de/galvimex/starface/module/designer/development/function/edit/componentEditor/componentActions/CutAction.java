/*
 * Implements cut as a copy followed by a delete on the same context, reusing CopyAction and
 * DeleteAction; their captions are empty because only perform is called on them.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions;

import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class CutAction extends ContextMenuEntry<Control> {

 /**
  * Creates a cut action.
  *
  * @param caption caption
  * @param icon    icon
  */
 public CutAction(String caption, String icon) {
  setCaption(caption);
  setIcon(icon);
 }

 @Override
 public void perform(Control context) throws Exception {
  CopyAction copy = new CopyAction("", "");
  DeleteAction delete = new DeleteAction("", "");

  // The copy is stored before the elements are removed from their parents; if copying throws, the
  // delete does not run.
  copy.perform(context);
  delete.perform(context);
 }

 @Override
 public void updateViewState(Control context) {
  setDisabled(context.getAffectedElements().isEmpty());
 }
}
