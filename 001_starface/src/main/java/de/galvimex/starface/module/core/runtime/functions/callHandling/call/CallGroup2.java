/*
 * Calls a group by chaining two functions. ResolveGroupData resolves the configured group account
 * to its primary call number, and CallPhonenumber2 dials that number with the caller name, caller
 * number and timeout passed on. The dial's success flag becomes this function's output. Both
 * helpers run with the same runtime context, so a caller channel the dial stores in the context is
 * still there afterwards.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.entities.ResolveGroupData;

@Function(name = "CallGroup", modifiesCalls = true, description = "Calls the specified group by its primary phone number")
public class CallGroup2 implements IAGIJavaExecutable {

    @InputVar(label = "Group to call", type = VariableType.STARFACE_GROUP)
    public int group;

    @InputVar(label = "Caller name", description = "Outgoing caller name (name shown to "
            + "callee). If left empty, 'STARFACE PBX' will be displayed.")
    public String callerName = "";

    @InputVar(label = "Caller number", description = "Outgoing caller phone number (phone "
            + "number shown to callee). If left empty, name and number will not be shown "
            + "to callee (anonymous call).")
    public String callerNumber = "";

    /**
     * Passed through unchanged; CallPhonenumber2 replaces values of 0 or below with 30.
     */
    @InputVar(label = "Ringing duration", description = "Duration (in seconds) to let the "
            + "phone ring before giving up. If a number below 0 is entered, duration "
            + "defaults to 30 seconds.")
    public int timeout = 30;

    @OutputVar
    public boolean successful;

    @Override
    public void execute(final IAGIRuntimeEnvironment context) throws Exception {
        // The group must be resolved first because its primary number is the dial target. An
        // exception from the resolution leaves successful unchanged and propagates out of execute.
        final ResolveGroupData rgd = runResolveGroupData(context);
        final CallPhonenumber2 cpn = runCallPhoneNumber(context, rgd.primaryCallNumber);
        successful = cpn.success;
    }

    private ResolveGroupData runResolveGroupData(final IAGIRuntimeEnvironment context) throws Exception {
        final ResolveGroupData rgd = getResolveGroupData();
            rgd.accountId = group;
            rgd.execute(context);
        return rgd;
    }

    private CallPhonenumber2 runCallPhoneNumber(final IAGIRuntimeEnvironment context, final String phoneNumber) throws Exception {
        final CallPhonenumber2 cpn = getCallPhonenumber();
            cpn.phoneNumber = phoneNumber;
            cpn.callerName = callerName;
            cpn.callerNumber = callerNumber;
            cpn.timeout = timeout;
            cpn.execute(context);
        return cpn;
    }

    /**
     * Package-private factory methods for the two helper functions, which a subclass in the same
     * package can override to supply replacements.
     */
    ResolveGroupData getResolveGroupData() {
        return new ResolveGroupData();
    }

    CallPhonenumber2 getCallPhonenumber() {
        return new CallPhonenumber2();
    }
}
