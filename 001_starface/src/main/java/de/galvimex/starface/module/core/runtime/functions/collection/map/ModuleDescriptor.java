/*
 * Supplies the fixed identifier, name and description under which the map manipulation functions
 * are grouped as one module.
 */
package de.galvimex.starface.module.core.runtime.functions.collection.map;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

public class ModuleDescriptor implements IModuleDefinition {

    @Override
    public String getId() {
        return "starface.collection.map";
    }

    @Override
    public String getName() {
        return "mapOperands";
    }

    @Override
    public String getDescription() {
        return "This package provides functions to manipulate maps.";
    }

}
