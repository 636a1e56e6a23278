// Stand-in for the PBX core: the call event listeners that module instances register.
package de.starface.bo.callhandling.actions;

/**
 * No call events are sent here, so the listeners are not kept.
 */
public class ModuleBusinessObjectCallEvents {

    public void registerCallEventListener(String moduleInstanceId, ModuleBusinessCallEventContainer listener) {
    }

    public void unregisterCallEventListener(String moduleInstanceId) {
    }
}
