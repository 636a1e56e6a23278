package de.galvimex.starface.util;

/**
 * A key with its value.
 */
public record KeyValueEntry<K, V>(K key, V value) {
}
