/*
 * Describes the string function package to the runtime with a fixed id, display name and
 * description; each getter returns a constant and keeps no state.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

public class ModuleDescriptor implements IModuleDefinition {
    @Override
    public String getId() {
        return "starface.string";
    }

    @Override
    public String getName() {
        return "String";
    }

    @Override
    public String getDescription() {
        return "This package provides functions for string manipulation.";
    }
}
