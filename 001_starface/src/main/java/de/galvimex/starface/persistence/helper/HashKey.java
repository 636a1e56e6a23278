package de.galvimex.starface.persistence.helper;

import java.io.Serializable;

/**
 * Map key made of an account id and a filter key; equal pairs are equal keys.
 */
public record HashKey(int accountId, int filterKey) implements Serializable {
}
