/*
 * Module definition for the audio package, returning a fixed id, display name and description;
 * every value is a constant string, so no state is involved.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.audio;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

public class ModuleDescriptor implements IModuleDefinition {

    @Override
    public String getId() {
        return "starface.callHandling.audio";
    }

    @Override
    public String getName() {
        return "Audio";
    }

    @Override
    public String getDescription() {
        return "This package provides functions for basic usage of audio resources during calls.";
    }
}
