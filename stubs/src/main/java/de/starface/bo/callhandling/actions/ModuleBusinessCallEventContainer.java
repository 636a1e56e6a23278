// Stand-in for the PBX core: what a module registers to be called on call events (function, runtime environment, variables).
package de.starface.bo.callhandling.actions;

/**
 * The arguments are module runtime objects: the target function, the runtime environment, and
 * the variables that receive the event and the user.
 */
public class ModuleBusinessCallEventContainer {

    private final Object target;
    private final Object runtimeEnvironment;
    private final Object eventVariable;
    private final Object userVariable;

    public ModuleBusinessCallEventContainer(Object target, Object runtimeEnvironment, Object eventVariable, Object userVariable) {
        this.target = target;
        this.runtimeEnvironment = runtimeEnvironment;
        this.eventVariable = eventVariable;
        this.userVariable = userVariable;
    }
}
