/*
 * Context menu entry wrapping a single QuickFix: the caption is the fix's name, and perform runs
 * the fix without using the control context.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.errors.fixes.QuickFix;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class QuickFixAction extends ContextMenuEntry<Control> {

 /**
  * Set once at construction, so each fix needs its own action instance.
  */
 private final QuickFix _fix;

 /**
  * Creates a quick fix action.
  *
  * @param fix fix
  * @param icon    icon
  *
  */
 public QuickFixAction(QuickFix fix, String icon) {
  _fix = fix;
  // fix must not be null, because its name is read immediately.
  setCaption(_fix.getName());
  setIcon(icon);
 }

 @Override
 public void perform(Control context) throws Exception {
  _fix.performFix();
 }

 @Override
 public void updateViewState(Control context) {

 }
}
