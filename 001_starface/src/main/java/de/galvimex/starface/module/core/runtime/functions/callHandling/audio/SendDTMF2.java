/*
 * SendDTMF function: sends the configured digits on the caller's channel through the module
 * business object, with a pause between digits taken from timeout_ms.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.audio;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.AsteriskModules;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

import org.apache.commons.lang.StringUtils;

@Function(name = "SendDTMF", description = "Sends DTMF over the active channel", modifiesCalls = true)
@AsteriskModules(load = "app_senddtmf.so")
public class SendDTMF2 extends CallHandlingFunction {

    @InputVar(label = "Digits", description = "Digits to send")
    public String digits;

    @InputVar(label = "Timeout", description = "(Optional) Number of milliseconds to pause between the digits")
    public String timeout_ms;

    public SendDTMF2() {
    }

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {
        // Every failure is caught and logged at error level here, so the base class does not clear
        // the caller channel name. For example, timeout_ms "250" gives 250 ms pauses and blank or
        // null gives 500. "abc" throws NumberFormatException before any digit is sent.
        try {
            ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
            String callerChannel = context.getCallerChannelName();

            //timeout_ms default is 500
            long timeout = StringUtils.isBlank(timeout_ms) ? 500L : Long.parseLong(timeout_ms);
            mbo.sendDtmf(callerChannel, digits, timeout);
        } catch (Exception e) {
            log.error("Answer Module", e);
        }
    }
}
