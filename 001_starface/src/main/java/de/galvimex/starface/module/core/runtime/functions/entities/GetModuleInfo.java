/*
 * Copies the name, id, version and vendor of the module behind the current invocation into four
 * output fields, all read from the single Module object given by the invocation info.
 */
package de.galvimex.starface.module.core.runtime.functions.entities;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(description = "Returns information about the currently executing module.")
public class GetModuleInfo implements IBaseExecutable {

    @OutputVar(label = "Name", description = "Name of the currently executing module.")
    public String moduleName = "";

    @OutputVar(label = "ID", description = "Identification of the currently executing module.")
    public String moduleID = "";

    /**
     * Unlike the other outputs it has no explicit default, so it reads 0 until execute runs.
     */
    @OutputVar(label = "Version", description = "Version of the currently executing module.", type = VariableType.STRING)
    public long moduleVersion;

    @OutputVar(label = "Vendor", description = "Vendor of the currently executing module.")
    public String moduleVendor = "";

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Each output is overwritten from this one object, so a null name, id or vendor replaces
        // its empty-string default.
        de.galvimex.starface.module.core.model.Module module = context.getInvocationInfo().getModule();
        this.moduleName = module.getName();
        this.moduleID = module.getId();
        this.moduleVersion = module.getVersion();
        this.moduleVendor = module.getVendor();
    }
}
