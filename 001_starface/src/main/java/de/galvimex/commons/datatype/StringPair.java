package de.galvimex.commons.datatype;

import lombok.Getter;

/**
 * Two strings that belong together, e.g. an id with its display name.
 */
@Getter
public class StringPair {

	private final String key;
	private final String value;

	public StringPair(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
