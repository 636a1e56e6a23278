package de.galvimex.starface.module.core.events;

import java.io.Serializable;

/**
 * Base of the events about one module instance; carries the id of the instance.
 */
public class ModuleInstanceEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String instanceId;

    public ModuleInstanceEvent(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
