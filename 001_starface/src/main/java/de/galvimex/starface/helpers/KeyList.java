package de.galvimex.starface.helpers;

/**
 * Holder of the {@link KeyFilter} contract for beans that are looked up by a key.
 */
public final class KeyList {

	private KeyList() {
	}

	/**
	 * A bean that is identified by a key, e.g. its database id.
	 */
	public interface KeyFilter<K> {

		K getKey();
	}
}
