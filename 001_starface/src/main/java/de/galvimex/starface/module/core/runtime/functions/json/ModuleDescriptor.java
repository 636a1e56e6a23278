/*
 * Describes the JSON function package to the module runtime through a fixed id, display name and
 * description.
 */
package de.galvimex.starface.module.core.runtime.functions.json;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

public class ModuleDescriptor implements IModuleDefinition {

    @Override
    public String getId() {
        return "starface.json";
    }

    @Override
    public String getName() {
        return "JSON";
    }

    @Override
    public String getDescription() {
        return "This package provides JSON functions.";
    }
}
