package de.galvimex.starface.util.cache;

/**
 * A pool of reusable objects: {@link #get()} takes an object out, {@link #add(Object)} puts one
 * back, so no object is handed out twice at the same time.
 */
public interface ICache<T> {

	/**
	 * @return an object taken out of the pool, or null if it is empty
	 */
	T get();

	void add(T item);
}
