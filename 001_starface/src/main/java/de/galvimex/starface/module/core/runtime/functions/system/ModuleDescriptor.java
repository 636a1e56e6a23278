/*
 * Identifies the function package with a fixed id, display name and description, returned as
 * constants.
 */
package de.galvimex.starface.module.core.runtime.functions.system;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

public class ModuleDescriptor implements IModuleDefinition {

    @Override
    public String getId() {
        return "starface.system";
    }

    @Override
    public String getName() {
        return "System";
    }

    @Override
    public String getDescription() {
        return "This package provides runtime-related functions.";
    }
}
