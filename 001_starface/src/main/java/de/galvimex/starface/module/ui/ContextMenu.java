package de.galvimex.starface.module.ui;

/**
 * Context-Menus contain Groups and/or Entries.
 * @param <C> The type of {@link IContext} that contains informations about the context menu is invoked.
 */
public class ContextMenu<C extends IContext> extends ContextMenuNode<C> {
	public ContextMenu() {
		// The type "menu" marks the root, as opposed to "group" and "node".
		super("menu");
	}
}
