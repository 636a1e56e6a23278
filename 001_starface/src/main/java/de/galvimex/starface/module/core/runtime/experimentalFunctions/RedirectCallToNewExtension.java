/*
 * Moves an active call to a given extension. The call is looked up by its UUID. By default only
 * the caller's channel is redirected through ModuleBusinessObject. With redirectBoth set and a
 * called leg present, both channels are sent in one Asterisk manager RedirectAction to the
 * extension in the modules dialplan context.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.ch.processing.ami.impl.ActionSender;
import de.starface.ch.processing.ami.impl.DialplanContext;
import de.starface.ch.processing.bo.api.pojo.data.PojoCall;
import de.starface.ch.processing.bo.api.pojo.data.PojoCallLeg;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.asteriskjava.manager.action.RedirectAction;

@Function(
	modifiesCalls = true,
	name = "RedirectCallToNewExtension",
	description = "Redirects the Caller (and the called) to the extension.",
  	visibility = Visibility.Private)
public class RedirectCallToNewExtension implements IAGIJavaExecutable
{
	@InputVar(label = "CallId", description = "UUID of the call", type = VariableType.STRING)
	public String callId;
	@InputVar(label = "Extension", description = "Extension to redirect to", type = VariableType.STRING)
	public String extension = "";
	@InputVar(label = "RedirectBoth", description = "Redirect caller and called", type = VariableType.BOOLEAN)
	public Boolean redirectBoth;
	
	protected final Logger log = LogManager.getLogger(getClass());
	
	public void execute(IAGIRuntimeEnvironment context) throws Exception
	{
		// A null flag becomes false so the later condition can unbox it.
		if (redirectBoth == null)
			redirectBoth = false;

		redirectToNewExtension(context);
	}
	
	private void redirectToNewExtension(IAGIRuntimeEnvironment context) throws Exception
	{
		ModuleBusinessObject moduleBusinessObject = context.provider().fetch(ModuleBusinessObject.class);
		PojoCall call;
		try
		{
			// Any IllegalArgumentException here, including the one UUID.fromString throws for a
			// malformed id, is logged as an already finished call and ends the method without
			// error.
			call = moduleBusinessObject.getPojoCallByCallUUID(UUID.fromString(callId));
		}
		catch (IllegalArgumentException e)
		{
			log.info("Call is already finished");
			return;
		}
		// A well-formed id with no matching call throws to the caller, unlike the malformed-id
		// case above.
		if (call == null)
			throw new Exception("No call Found");
		PojoCallLeg caller = call.getCaller();
		PojoCallLeg called;
		// Only the first called leg is used. With no called legs the caller is redirected alone,
		// even when redirectBoth is set.
		if (call.getCalled().isEmpty())
			called = null;
		else
			called = call.getCalled().get(0);
		
		if (redirectBoth && called != null)
			redirectBothCallers(context, caller, called);
		else
			moduleBusinessObject.redirectToNumber(caller.getChannelName(), extension);
	}

	
	/**
	 * Channel and extra channel are filled in parallel, each pointing at priority 1 of the
	 * extension, so one manager action moves both legs.
	 */
	private void redirectBothCallers(IAGIRuntimeEnvironment context,
									 PojoCallLeg pojoCallLeg1,
									 PojoCallLeg pojoCallLeg2)
	{
		// Redirect both channels to the same extension in the modules context
		ActionSender actionSender = context.provider().fetch(ActionSender.class);
		RedirectAction redirectAction = new RedirectAction();
		redirectAction.setChannel(pojoCallLeg1.getChannelName());
		redirectAction.setExten(extension);
		redirectAction.setContext(DialplanContext.modules.name());
		redirectAction.setPriority(1);
		redirectAction.setExtraChannel(pojoCallLeg2.getChannelName());
		redirectAction.setExtraExten(extension);
		redirectAction.setExtraContext(DialplanContext.modules.name());
		redirectAction.setExtraPriority(1);

		actionSender.sendManagerAction(redirectAction, false);
	}
}
