package de.galvimex.starface.module.manager.instanceList;

import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.errors.BasicError;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of the instance list: the instance's id, name and state with its module's id and
 * (localised) name, and the warnings shown for it.
 */
@Getter
public class InstanceWrapper
{
    private final String instanceId;
    private final String instanceName;
    private final String moduleId;
    private final boolean erroneous;
    private final boolean editable;
    @Setter
    private String moduleName;
    @Setter
    private List<BasicError> warnings;
    @Setter
    private boolean disabled;

    public InstanceWrapper( ModuleInstance instance, String moduleName, String moduleId )
    {
        this.instanceId = instance.getId();
        this.instanceName = instance.getName();
        this.moduleId = moduleId;
        this.moduleName = moduleName;
        this.erroneous = instance.isErroneous();
        this.editable = instance.getEditable();
        this.warnings = instance.getErrors();
        this.disabled = instance.getDisabled();
    }
}
