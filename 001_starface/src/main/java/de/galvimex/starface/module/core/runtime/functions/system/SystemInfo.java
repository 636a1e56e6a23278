/*
 * Sets value to one of three strings chosen by infoType: the module's name, the module instance's
 * name, or the platform release version.
 */
package de.galvimex.starface.module.core.runtime.functions.system;

import de.galvimex.starface.StarfaceReleaseInfo;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

/**
 * Get information about the STARFACE environment.
 */
@Function(description = "Returns the module- or instance name of the current module, or the version of the " +
        "STARFACE appliance.")
public class SystemInfo implements IBaseExecutable {

    /**
     * Each constant selects one switch branch in execute; all three are handled.
     */
    public enum InfoType {
        ModuleName,
        InstanceName,
        SFVersion
    }

    @InputVar(label = "Type", description = "The piece of information to get.")
    public InfoType infoType;

    @OutputVar(label = "Value")
    public String value;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Every enum constant assigns value, so after a normal return value holds the selected
        // string.
        switch (infoType) {
            case ModuleName:
                value = context.getInvocationInfo().getModule().getName();
                break;
            case InstanceName:
                value = context.getInvocationInfo().getModuleInstance().getName();
                break;
            case SFVersion:
                value = StarfaceReleaseInfo.getVersion();
                break;
        }
    }
}
