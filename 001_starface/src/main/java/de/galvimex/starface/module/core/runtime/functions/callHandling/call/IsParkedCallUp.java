/*
 * Reports whether a parked call leg is still up by asking the ModuleBusinessObject from the
 * context's provider about the given channel. A blank channel yields false without a lookup. Any
 * exception from the lookup is only logged at debug level, and isUp then keeps its previous value.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Whether a caller is connected to a parked call or the call was hung up")
public class IsParkedCallUp implements IAGIJavaExecutable {

    @InputVar(type = VariableType.CALL_CHANNEL, description = "Reference to parked call (return value of function ParkCall)", valueByValueAllowed = false)
    public String parkedChannel = "";

    @OutputVar(label = "Call active", description = "True if the parked call is connected")
    public boolean isUp;

    @Override
    public void execute(IAGIRuntimeEnvironment context) throws Exception {
        var mbo = context.provider().fetch(ModuleBusinessObject.class);
        try {
            // Blank means null, empty or whitespace-only, so such input gives false and
            // isParkedCallLegUp is never called.
            isUp = StringUtils.isBlank(parkedChannel)
                    ? false
                    : mbo.isParkedCallLegUp(parkedChannel);
        } catch (Exception e) {
            // The check means nothing is passed to the logger when debug output is off.
            if (context.getLog().isDebugEnabled()) {
                context.getLog().debug("IsParkedCallUp Module", e);
            }
        }
    }
}
