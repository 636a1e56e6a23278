/*
 * Exposes one entry point of one module instance as a dynamic MBean whose description names the
 * entry point's function reference. Its single parameterless invoke operation asks the runtime to
 * call that entry point on that instance.
 */
package de.galvimex.starface.module.core.management;

import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.entryPoint.EntryPoint;
import de.galvimex.starface.module.core.runtime.ModuleRuntime;

import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;
import javax.management.modelmbean.ModelMBeanOperationInfo;

public class EntryPointMBean extends AbstractMBean<EntryPoint> {

    private ModuleInstance instance;
    private ModuleRuntime runtime;

    public EntryPointMBean(EntryPoint entryPoint, ModuleInstance instance, ModuleRuntime runtime) {
        super(entryPoint);
        this.instance = instance;
        this.runtime = runtime;
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        return new MBeanInfo(
                getObject().getClass().getName(),
                "Call --> " + getObject().getFunctionReference(),
                createAttributesInfo(),
                null,
                createOperationInfo(),
                null);
    }

    private ModelMBeanOperationInfo[] createOperationInfo() {
        // The info is rebuilt on every getMBeanInfo call, so this follows the instance's current
        // disabled flag. A disabled instance keeps its attributes but shows no operations.
        if (instance.getDisabled()) {
            // no operations for disabled instances
            return null;
        }
        ModelMBeanOperationInfo[] ret = new ModelMBeanOperationInfo[1];
        ret[0] = new ModelMBeanOperationInfo("invoke", "", null, "void", ModelMBeanOperationInfo.ACTION);
        return ret;
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature)
            throws MBeanException, ReflectionException {
        // The action name and params are not consulted. The call passes the instance ID and
        // entry-point ID plus three null arguments, and the operation returns null.
        runtime.callEntryPoint(
                this.instance.getId(),
                this.getObject().getId(),
                null, null, null);
        return null;
    }
}
