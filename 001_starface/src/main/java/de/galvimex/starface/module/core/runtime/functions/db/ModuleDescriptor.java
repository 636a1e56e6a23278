/*
 * Describes the function package with id starface.db through the IModuleDefinition getters, each
 * returning a fixed id, name or description.
 */
package de.galvimex.starface.module.core.runtime.functions.db;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

public class ModuleDescriptor implements IModuleDefinition {

    @Override
    public String getId() {
        return "starface.db";
    }

    @Override
    public String getName() {
        return "Database";
    }

    @Override
    public String getDescription() {
        return "This package provides functions to store module data and to execute SQL statements.";
    }
}
