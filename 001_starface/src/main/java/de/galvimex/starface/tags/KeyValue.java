package de.galvimex.starface.tags;

import java.io.Serializable;
import java.util.Objects;

/**
 * A key with a text value, e.g. a language code with the text in that language. A bean, so that
 * JAXB can save it.
 */
public class KeyValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String value;

	public KeyValue() {
	}

	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof KeyValue other && Objects.equals(key, other.key) && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, value);
	}
}
