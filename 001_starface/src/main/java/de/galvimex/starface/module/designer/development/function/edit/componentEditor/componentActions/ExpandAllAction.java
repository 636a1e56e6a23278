/*
 * Counterpart of CollapseAllAction. For each selected wrapper that allows subcomponents, perform
 * marks the wrapper extended. It then walks every descendant depth first, marking each one
 * extended and visible. The entry is enabled when any selected wrapper allows subcomponents.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class ExpandAllAction extends ContextMenuEntry<Control> {

 /**
  * Creates an expand action.
  *
  * @param caption caption
  * @param icon    icon
  */
 public ExpandAllAction(String caption, String icon) {
  setCaption(caption);
  setIcon(icon);
 }

 /**
  * Expands all elements recursively below a certain context.
  *
  * @param parent context
  */
 protected void expand(ComponentWrapper<ExecutableObject, Control> parent) {
  parent.setDisplayExtended(true);
  // Visibility must be restored because collapsing hides descendants as well as un-extending them.
  parent.setVisible(true);

  for (ComponentWrapper<ExecutableObject, Control> child : parent.getChildren())
   expand(child);
 }

 @Override
 public void perform(Control context) throws Exception {

  for (ComponentWrapper<ExecutableObject, Control> wrapper : context.getAffectedElements()) {
   if (wrapper.isSubcomponentsAllowed()) {
    // The selected wrapper is only extended; its own visibility is left unchanged.
    wrapper.setDisplayExtended(true);

    for (ComponentWrapper<ExecutableObject, Control> child : wrapper.getChildren())
     expand(child);
   }
  }
 }

 @Override
 public void updateViewState(Control context) {

  for (ComponentWrapper<ExecutableObject, Control> wrapper : context.getAffectedElements()) {
   if (wrapper.isSubcomponentsAllowed()) {
    setDisabled(false);
    return;
   }
  }

  // Reached for an empty selection or one whose wrappers cannot hold subcomponents.
  setDisabled(true);
 }
}
