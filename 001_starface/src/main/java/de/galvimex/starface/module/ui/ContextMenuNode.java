/*
 * A menu entry that holds an ordered list of child entries through List-style delegating methods,
 * so menus and groups can nest into a tree. updateViewState refreshes every child with the same
 * context and disables this node exactly when all of its children are disabled. perform does
 * nothing here.
 */
package de.galvimex.starface.module.ui;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Manages children and updates their view state.
 * Modeled after {@link java.util.List}
 * @param <C> The type of {@link IContext} that contains informations about the context menu is invoked.
 */
public abstract class ContextMenuNode<C extends IContext> extends ContextMenuEntry<C> {

	private final List<ContextMenuEntry<C>> entries = new LinkedList<>();

	public ContextMenuNode() {
		super("node");
	}
	
	public ContextMenuNode(String type) {
		super(type);
	}

	public final boolean add(ContextMenuEntry<C> o) {
		return entries.add(o);
	}

	public final void add(int index, ContextMenuEntry<C> element) {
		entries.add(index, element);
	}

	public final boolean addAll(Collection<? extends ContextMenuEntry<C>> c) {
		return entries.addAll(c);
	}

	public final boolean addAll(int index, Collection<? extends ContextMenuEntry<C>> c) {
		return entries.addAll(index, c);
	}

	public final boolean contains(Object o) {
		return entries.contains(o);
	}

	public final boolean containsAll(Collection<?> c) {
		return entries.containsAll(c);
	}

	/**
	 * Index lookup follows List.get, so an index outside 0..size()-1 throws.
	 */
	public final IContextMenuElement<C> getEntry(int index) {
		return entries.get(index);
	}

	/**
	 * Searches depth-first in insertion order and returns the first match, or null. It descends
	 * only into ContextMenuGroup children, so entries inside other node types, such as a nested
	 * ContextMenu, are not found.
	 */
	public final ContextMenuEntry<C> getEntry(String entryId) {
		for (ContextMenuEntry<C> entry: entries) {
			if (entry.getEntryId().equals(entryId)) {
				return entry;
			} else if (entry instanceof ContextMenuGroup) {
				ContextMenuEntry<C> result = ((ContextMenuGroup<C>)entry).getEntry(entryId);
				if(result != null) {
					return result;
				}
			}
		}
		return null;
	}

	public final int indexOf(Object o) {
		return entries.indexOf(o);
	}

	public final boolean isEmptyList() {
		return entries.isEmpty();
	}

	public final int size() {
		return entries.size();
	}

	public final IContextMenuElement<C> remove(int index) {
		IContextMenuElement<C> result = entries.remove(index);
		return result;
	}

	public final boolean remove(Object o) {
		if (entries.remove(o)) {
			return true;
		}
		return false;
	}

	public final boolean removeAll(Collection<?> c) {
		if (entries.removeAll(c)) {
			return true;
		}
		return false;
	}

	public final void clear() {
		entries.clear();
	}

	/**
	 * Read-only view; changes must go through add, remove and clear.
	 */
	public final List<ContextMenuEntry<C>> getEntries() {
		return Collections.unmodifiableList(entries);
	}

	@Override
	public final void updateViewState(C context) {
		// Starts true, so a node with no children ends up disabled. With children that are
		// disabled and enabled, the result is true & true & false = false, and the node stays
		// enabled.
		boolean disabeled = true;
		for(IContextMenuElement<C> entry : entries) {
			entry.updateViewState(context);
			disabeled &= entry.isDisabled();
		}
		this.setDisabled(disabeled);
	}

	@Override
	public void perform(C context) throws Exception{
	}

}
