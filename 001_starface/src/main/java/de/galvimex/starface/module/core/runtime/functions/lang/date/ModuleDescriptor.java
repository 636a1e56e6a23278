/*
 * Identifies the date and time function package to the module runtime through a fixed id, display
 * name and description.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.date;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

public class ModuleDescriptor implements IModuleDefinition {

    @Override
    public String getId() {
        return "starface.date";
    }

    @Override
    public String getName() {
        return "Date/Time";
    }

    @Override
    public String getDescription() {
        return "This package provides functions related to date and time.";
    }
}
