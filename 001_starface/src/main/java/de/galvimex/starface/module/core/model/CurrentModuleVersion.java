/*
 * Exposes the single constant SPEC_VERSION through an interface, so any class can read it without
 * an instance.
 */
package de.galvimex.starface.module.core.model;

public interface CurrentModuleVersion {

    public static final int SPEC_VERSION = 5;

}
