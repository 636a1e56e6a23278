/*
 * Identifies this package of call-handling functions to the module runtime with a fixed id, a
 * display name and a description, each returned as a constant string.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

public class ModuleDescriptor implements IModuleDefinition {

    @Override
    public String getId() {
        return "starface.callHandling.call";
    }

    @Override
    public String getName() {
        return "Call";
    }

    @Override
    public String getDescription() {
        return "This package provides functions for basic call handling.";
    }
}
