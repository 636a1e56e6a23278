/*
 * Defines the two access kinds, Read and Write, as enum constants.
 */
package de.galvimex.starface.module.core.model;

public enum AccessMode {
	
	Read,
	Write;

}
