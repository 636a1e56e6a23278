/*
 * Event naming, by its string ID, a module instance that was removed; the ID is kept by the
 * ModuleInstanceEvent superclass.
 */
package de.galvimex.starface.module.core.events;

public class ModuleInstanceRemovedEvent extends ModuleInstanceEvent {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return "ModuleInstanceRemovedEvent [getInstanceId()=" + getInstanceId() + "]";
    }

    public ModuleInstanceRemovedEvent(String instanceId) {
        super(instanceId);
    }

}
