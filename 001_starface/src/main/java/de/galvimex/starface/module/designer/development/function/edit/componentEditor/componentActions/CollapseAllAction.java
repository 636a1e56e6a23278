/*
 * Context menu entry that collapses the selected nodes of the component tree and everything below
 * them. perform handles each affected wrapper that allows subcomponents. The wrapper itself only
 * loses its extended display and stays visible. collapse then walks its descendants depth first,
 * un-extending and hiding each one. updateViewState enables the entry as soon as one affected
 * wrapper allows subcomponents.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class CollapseAllAction extends ContextMenuEntry<Control> {

 /**
  * Creates a collapse all action.
  *
  * @param caption caption
  * @param icon    icon
  */
 public CollapseAllAction(String caption, String icon) {
  setCaption(caption);
  setIcon(icon);
 }

 /**
  * Collapses all elements recursively below a certain context.
  *
  * @param parent context
  */
 protected void collapse(ComponentWrapper<ExecutableObject, Control> parent) {
  parent.setDisplayExtended(false);
  // Descendants are hidden as well as collapsed, so expanding them later must also set them
  // visible again, as ExpandAllAction.expand does.
  parent.setVisible(false);

  for (ComponentWrapper<ExecutableObject, Control> child : parent.getChildren())
   collapse(child);
 }

 @Override
 public void perform(Control context) throws Exception {

  for (ComponentWrapper<ExecutableObject, Control> wrapper : context.getAffectedElements()) {
   if (wrapper.isSubcomponentsAllowed()) {
    // The selected node is not hidden, so it stays in the tree as a collapsed entry.
    wrapper.setDisplayExtended(false);

    for (ComponentWrapper<ExecutableObject, Control> child : wrapper.getChildren()) {
     collapse(child); // collapse all children
    }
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

  // Reached only when no affected wrapper allows subcomponents, which includes an empty selection.
  setDisabled(true);
 }
}
