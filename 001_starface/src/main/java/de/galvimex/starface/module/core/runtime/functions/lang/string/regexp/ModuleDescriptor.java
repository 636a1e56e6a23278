/*
 * Supplies the fixed id, display name and description that identify the regular-expression
 * function package to the module system.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string.regexp;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

public class ModuleDescriptor implements IModuleDefinition {

    @Override
    public String getId() {
        return "starface.string.regexp";
    }

    @Override
    public String getName() {
        return "String.RegExp";
    }

    @Override
    public String getDescription() {
        return "This package provides functions for using regular expressions on strings.";
    }
}
