/*
 * Supplies the fixed identifier, name and description under which the list manipulation functions
 * are grouped as one module.
 */
package de.galvimex.starface.module.core.runtime.functions.collection.list;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

public class ModuleDescriptor implements IModuleDefinition {

    @Override
    public String getId() {
        return "starface.collection.list";
    }

    @Override
    public String getName() {
        return "listOperands";
    }

    @Override
    public String getDescription() {
        return "This package provides functions to manipulate lists.";
    }

}
