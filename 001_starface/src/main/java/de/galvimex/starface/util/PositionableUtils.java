package de.galvimex.starface.util;

import java.util.Comparator;
import java.util.List;

/**
 * Ordering of {@link Positionable} lists.
 */
public final class PositionableUtils {

	private PositionableUtils() {
	}

	/**
	 * Sorts by position; equal positions keep their order.
	 */
	public static void sort(List<? extends Positionable> list) {
		list.sort(Comparator.comparingInt(Positionable::getPosition));
	}

	/**
	 * Renumbers the positions in list order as 0, 1, 2, ...
	 */
	public static void normalize(List<? extends Positionable> list) {
		for (int i = 0; i < list.size(); i++) {
			list.get(i).setPosition(i);
		}
	}
}
