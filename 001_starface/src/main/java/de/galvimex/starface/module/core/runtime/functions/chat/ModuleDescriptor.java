/*
 * Supplies the fixed identifier, display name and description under which the chat functions are
 * registered as one module.
 */
package de.galvimex.starface.module.core.runtime.functions.chat;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

public class ModuleDescriptor implements IModuleDefinition {

    @Override
    public String getId() {
        return "starface.chat";
    }

    @Override
    public String getName() {
        return "Chat";
    }

    @Override
    public String getDescription() {
        return "This package provides chat functions.";
    }

}
