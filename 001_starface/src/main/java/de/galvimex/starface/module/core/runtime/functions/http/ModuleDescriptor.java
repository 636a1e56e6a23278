/*
 * Supplies the fixed id, display name and description under which the runtime lists these HTTP
 * functions.
 */
package de.galvimex.starface.module.core.runtime.functions.http;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

public class ModuleDescriptor implements IModuleDefinition {

    @Override public String getId() { return "starface.net.http"; }

    @Override public String getName() { return "Net.HTTP"; }

    @Override public String getDescription() { return "This package provides functions for HTTP requests."; }
}
