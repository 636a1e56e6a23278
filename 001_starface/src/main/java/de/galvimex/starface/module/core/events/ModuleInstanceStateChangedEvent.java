package de.galvimex.starface.module.core.events;

/**
 * Published when a module instance was saved: its display text and whether it is enabled.
 */
public class ModuleInstanceStateChangedEvent extends ModuleInstanceEvent {

    private static final long serialVersionUID = 1L;

    private final String guiString;

    private final boolean enabled;

    public ModuleInstanceStateChangedEvent(String instanceId, String guiString, boolean enabled) {
        super(instanceId);
        this.guiString = guiString;
        this.enabled = enabled;
    }
}
