package de.galvimex.starface.util.cache;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A pool that holds its objects by soft references, so the garbage collector may drop them when
 * memory runs short.
 */
public class SoftReferenceCache<T> implements ICache<T> {

	private final Deque<SoftReference<T>> items = new ArrayDeque<>();

	@Override
	public synchronized T get() {
		while (!items.isEmpty()) {
			T item = items.pop().get();
			if (item != null) {
				return item;
			}
		}
		return null;
	}

	@Override
	public synchronized void add(T item) {
		items.push(new SoftReference<>(item));
	}
}
