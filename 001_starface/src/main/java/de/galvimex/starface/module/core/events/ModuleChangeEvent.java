package de.galvimex.starface.module.core.events;

import java.io.Serializable;

/**
 * Published when a module was changed; carries the id of the module.
 */
public class ModuleChangeEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String moduleId;

    public ModuleChangeEvent(String moduleId) {
        this.moduleId = moduleId;
    }
}
