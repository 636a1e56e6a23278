package de.galvimex.starface.module.core.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A key with a value, e.g. a module id with its (localized) name.
 */
public class KeyValuePair<T> {

    @Getter
    private final String key;

    @Getter
    @Setter
    private T value;

    public KeyValuePair(String key, T value) {
        this.key = key;
        this.value = value;
    }
}
