package de.galvimex.commons.util;

import java.util.List;

/**
 * List access that tolerates indexes out of range.
 */
public final class ListUtil {

	private ListUtil() {
	}

	/**
	 * Inserts at {@code index}, limited to the range 0..size: a larger index appends.
	 */
	public static <E> void add(List<E> list, int index, E element) {
		list.add(Math.max(0, Math.min(index, list.size())), element);
	}

	/**
	 * @return the element at {@code index}, or null if the index is out of range
	 */
	public static <E> E get(List<? extends E> list, int index) {
		if (list == null || index < 0 || index >= list.size()) {
			return null;
		}
		return list.get(index);
	}

	/**
	 * {@link List#subList} with both bounds limited to the list; an empty range gives an empty
	 * view.
	 */
	public static <E> List<E> subList(List<E> list, int fromIndex, int toIndex) {
		int to = Math.max(0, Math.min(toIndex, list.size()));
		int from = Math.max(0, Math.min(fromIndex, to));
		return list.subList(from, to);
	}
}
