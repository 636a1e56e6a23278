/*
 * Selects every component of the current function through the component list's
 * completeSelectComponents; the affected elements are not consulted.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions;

import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class SelectAllAction extends ContextMenuEntry<Control> {

 /**
  * Creates a select all action.
  *
  * @param caption caption
  * @param icon    icon
  */
 public SelectAllAction(String caption, String icon) {
  setCaption(caption);
  setIcon(icon);
 }

 @Override
 public void perform(Control context) throws Exception {
   context.getComponentList().completeSelectComponents();
 }

 @Override
 public void updateViewState(Control context) {
  // Greyed out when the current function wrapper has no children, since then there is nothing to
  // select.
  setDisabled(context.getComponentList().getCurrentFunction().getChildren().isEmpty());
 }
}
