/*
 * Publishes a module function as a dynamic MBean with one invoke operation, whose parameters
 * mirror the function's boolean, string and number input variables, all typed as String. The MBean
 * info is built once in the constructor, so later changes to the function's variables do not show
 * in it. On invoke, the positional arguments become a map keyed by variable ID. That map goes to
 * the runtime together with a reference created from the function, and the runtime's output map is
 * returned to the caller.
 */
package de.galvimex.starface.module.core.management;

import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.ModuleRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanOperationInfo;

public class FunctionMBean extends AbstractMBean<Function> {

    private ModelMBeanInfoSupport info;
    private ModuleRuntime runtime;

    public FunctionMBean(ModuleRuntime runtime, Function function) {
        super(function);
        this.runtime = runtime;
        this.info = new ModelMBeanInfoSupport(
                getClass().getSimpleName(),
                "",
                createAttributesInfo(),
                null,
                createOperations(),
                null);
    }

    /**
     * Input variables of any other type are skipped here and in invoke alike, which keeps
     * parameter positions in step. For example, inputs a (BOOLEAN), b (another type) and c
     * (STRING) give the signature (a, c), and params[1] later fills c.
     */
    private ModelMBeanOperationInfo[] createOperations() {
        ModelMBeanOperationInfo[] ret = new ModelMBeanOperationInfo[1];
        List<MBeanParameterInfo> params = new ArrayList<MBeanParameterInfo>();
        for (Variable var : getObject().getInputVars()) {
            if (var.getType() == VariableType.BOOLEAN || var.getType() == VariableType.STRING
                    || var.getType() == VariableType.NUMBER) {
                params.add(new MBeanParameterInfo(
                        var.getName(), String.class.getName(), ""));
            }
        }
        // The return type is declared as void when the function has no output variables, and as
        // Map otherwise.
        ret[0] = new ModelMBeanOperationInfo(
                "invoke", "",
                params.toArray(new MBeanParameterInfo[params.size()]),
                getObject().getOutputVars().isEmpty() ? "void" : "Map",
                ModelMBeanOperationInfo.ACTION);
        return ret;
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        return info;
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature)
            throws MBeanException, ReflectionException {
        Function func = getObject();
        if (func == null) {
            throw new MBeanException(null, "Function not found");
        }

        Map<String, String> input = new HashMap<String, String>(func.getInputVars().size());
        // Parameters map by position onto the boolean, string and number input variables, as in
        // the signature. Surplus params are dropped, and a null param leaves its variable
        // unset.
        int i = 0;
        for (Variable var : func.getInputVars()) {
            if (var.getType() == VariableType.BOOLEAN || var.getType() == VariableType.STRING
                    || var.getType() == VariableType.NUMBER) {
                if (i < params.length && params[i] != null) {
                    input.put(var.getId(), params[i].toString());
                }
                i++;
            }
        }

        Map<String, Object> ret = null;
        try {
            ret = runtime.invokeFunction(func.createReference(), input);
            // An empty output map is reported as null, the same as a void result.
            if (ret.isEmpty()) {
                ret = null;
            }
            return ret;
        } catch (Exception e) {
            // Runtime failures are printed to standard error and rethrown wrapped in an
            // MBeanException with an empty message.
            e.printStackTrace();
            throw new MBeanException(e, "");
        }
    }
}
