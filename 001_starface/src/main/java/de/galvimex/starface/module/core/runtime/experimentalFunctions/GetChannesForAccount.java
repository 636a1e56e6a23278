/*
 * Lists the channel identifiers that the ModuleBusinessObject reports for one STARFACE account and
 * exposes them as the Channels output. It runs as a CallHandlingFunction, so its work happens in
 * executeImpl with an AGI runtime environment. Its annotation also asks for the app_chanspy.so
 * Asterisk module to be loaded.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.AsteriskModules;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

import java.util.LinkedList;
import java.util.List;

@Function(visibility= Visibility.Private, description="Allows an user to spy on an ongoing call")
@AsteriskModules(load="app_chanspy.so")
public class GetChannesForAccount extends CallHandlingFunction
{
    @InputVar(type= VariableType.STARFACE_ACCOUNT, label="STARFACE Account")
    public int accountId;

    @OutputVar(type=VariableType.LIST, label="Channels")
    public List<String> channels=new LinkedList<String>();

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {

        // Appends to the list rather than replacing it, so any entries already in channels are
        // kept.
        channels.addAll( context.provider().fetch(ModuleBusinessObject.class).getAllChannelsForAccountId(accountId) );

    }
}
