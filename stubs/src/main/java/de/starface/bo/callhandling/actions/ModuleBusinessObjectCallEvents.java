// Stand-in for the PBX core: the call event listeners that module instances register.
package de.starface.bo.callhandling.actions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleBusinessObjectCallEvents {

    private final Map<String, List<ModuleBusinessCallEventContainer>> listenersByInstanceId = new ConcurrentHashMap<>();

    public void registerCallEventListener(String moduleInstanceId, ModuleBusinessCallEventContainer listener) {
        listenersByInstanceId.computeIfAbsent(moduleInstanceId, id -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void unregisterCallEventListener(String moduleInstanceId) {
        listenersByInstanceId.remove(moduleInstanceId);
    }
}
