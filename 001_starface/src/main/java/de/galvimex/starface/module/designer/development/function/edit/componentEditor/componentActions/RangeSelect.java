/*
 * Hands the id of each affected wrapper to the component list's rangeSelectComponents, so several
 * affected wrappers trigger several range selections, in the order getAffectedElements yields
 * them.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class RangeSelect extends ContextMenuEntry<Control> {

 /**
  * Creates a range select action.
  *
  * @param caption caption
  * @param icon    icon
  */
 public RangeSelect(String caption, String icon) {
  setCaption(caption);
  setIcon(icon);
 }

 @Override
 public void perform(Control context) throws Exception {

  for (ComponentWrapper<ExecutableObject, Control> wrapper : context.getAffectedElements()) {
   context.getComponentList().rangeSelectComponents(wrapper.getId());
  }
 }

 /**
  * Left empty, so this entry never changes its own disabled state here.
  */
 @Override
 public void updateViewState(Control context) {

 }
}
