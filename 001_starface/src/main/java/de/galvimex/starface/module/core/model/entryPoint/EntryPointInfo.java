/*
 * Holds a snapshot of one registered entry point: ids, module and instance names, call stage,
 * priority and disabled flag. Only the localized name can change after construction. compareTo
 * orders by priority alone, ascending. equals and hashCode use all nine fields. Ordering and
 * equality therefore disagree: two infos with the same prio compare as 0 but are unequal unless
 * every field matches.
 */
package de.galvimex.starface.module.core.model.entryPoint;

import java.io.Serializable;
import java.util.Objects;

public class EntryPointInfo implements Comparable<EntryPointInfo>, Serializable {

    private static final long serialVersionUID = -2616338553228984046L;

    /**
     * The only setter; because localizedName takes part in equals and hashCode, changing it on an
     * instance held in a HashSet or as a HashMap key makes that entry unreachable.
     */
    public void setLocalizedName(String localizedName) {
        this.localizedName = localizedName;
    }

    private final String entryPointId;
    private final String moduleId;
    private final String instanceId;
    private String localizedName;

    private final String moduleName;
    private final String instanceName;
    private final AGIKernelEntryPoint.CallStage callStage;

    private final long prio;
    private final boolean disabled;

    public String getLocalizedName() {
        return localizedName;
    }

    public EntryPointInfo(String entryPointId, String moduleId, String instanceId, String moduleName, String instanceName, AGIKernelEntryPoint.CallStage callStage, long prio,
            boolean disabled) {

        this.entryPointId = entryPointId;
        this.moduleId = moduleId;
        this.instanceId = instanceId;
        this.moduleName = moduleName;
        // localizedName starts as the module name until setLocalizedName replaces it.
        this.localizedName = moduleName;
        this.instanceName = instanceName;
        this.callStage = callStage;
        this.prio = prio;
        this.disabled = disabled;
    }

    public String getEntryPointId() {
        return entryPointId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public AGIKernelEntryPoint.CallStage getCallStage() {
        return callStage;
    }

    public long getPrio() {
        return prio;
    }

    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public int compareTo(EntryPointInfo o) {
        // Compares explicitly instead of subtracting, so extreme values such as Long.MIN_VALUE
        // against 1 cannot overflow; e.g. prio 5 against 10 gives -1, and 10 against 10 gives 0.
        return prio < o.prio ? -1 : (prio > o.prio ? 1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EntryPointInfo that = (EntryPointInfo) o;
        return prio == that.prio && disabled == that.disabled && Objects.equals(entryPointId, that.entryPointId) && Objects.equals(moduleId, that.moduleId)
                && Objects.equals(instanceId, that.instanceId) && Objects.equals(localizedName, that.localizedName) && Objects.equals(moduleName, that.moduleName)
                && Objects.equals(instanceName, that.instanceName) && callStage == that.callStage;
    }

    @Override
    public int hashCode() {
        return Objects.hash(entryPointId, moduleId, instanceId, localizedName, moduleName, instanceName, callStage, prio, disabled);
    }
}
