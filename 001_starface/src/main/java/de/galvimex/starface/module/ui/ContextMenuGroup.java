package de.galvimex.starface.module.ui;

/**
 * Represents a Group that can be added in a {@link ContextMenu}.
 * @param <C> The type of {@link IContext} that contains informations about the context menu is invoked.
 */
public final class ContextMenuGroup<C extends IContext> extends ContextMenuNode<C> {
	public ContextMenuGroup() {
		super("group");
	}
}
