package de.galvimex.starface.module.core.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Why and since when a function is deprecated, and which function replaces it. Not written to XML:
 * it is rebuilt from the function annotations at every load.
 */
@Setter
public class DeprecationInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String reason;

    private String since;

    /**
     * Null when the replacing function is unknown.
     */
    @Getter
    private ObjectReference replacement;
}
