/*
 * Passes the id of each affected wrapper to the component list's multiSelectComponents, one call
 * per wrapper in the order getAffectedElements yields them.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class MultiSelect extends ContextMenuEntry<Control> {

 /**
  * Creates a multi select action.
  *
  * @param caption caption
  * @param icon    icon
  */
 public MultiSelect(String caption, String icon) {
  setCaption(caption);
  setIcon(icon);
 }

 @Override
 public void perform(Control context) throws Exception {

  for (ComponentWrapper<ExecutableObject, Control> wrapper : context.getAffectedElements()) {
   context.getComponentList().multiSelectComponents(wrapper.getId());
  }
 }

 /**
  * Left empty, so this entry never changes its own disabled state here.
  */
 @Override
 public void updateViewState(Control context) {

 }
}
