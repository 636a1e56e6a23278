/*
 * Supplies the fixed id, display name and description that identify this function package; the
 * display name carries inline italic markup.
 */
package de.galvimex.starface.module.core.runtime.functions.whisper;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

public class ModuleDescriptor implements IModuleDefinition {

    @Override
    public String getId() {
        return "starface.whisper";
    }

    @Override
    public String getName() {
        return "Whisper Local <I>[Hosted in EU]</I>";
    }

    @Override
    public String getDescription() {
        return "This package provides local ai functions.";
    }

}
