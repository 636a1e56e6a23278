/*
 * Sets the two announce-related record flags on the caller's channel through ModuleBusinessObject
 * and logs, rather than rethrows, any failure.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

/**
 * Function to set the record announce flags for calls on given channel.
 */
@Function(description="Set recordflags for channel",visibility=Visibility.Private)
public class SetRecordSettingsForChannel extends CallHandlingFunction{
	
	/**
	 * Passed as the first flag after the channel name.
	 */
	@SuppressWarnings("PMD.SingularField")
	@InputVar(label="MONITOR_PLAY_ANNOUNCE",description="Play Announce.",type=VariableType.BOOLEAN)
	public boolean playAnnounce;
	
	/**
	 * Passed as the second flag after the channel name.
	 */
	@InputVar(label="MONITOR_RECORD_ANNOUNCE",description="Record the announce.",type=VariableType.BOOLEAN)
	public boolean recordAnnounce;	

	@Override
	protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception{
		// Catching everything keeps a failed lookup or channel update from ending the
		// call-handling flow.
		try{
			ModuleBusinessObject moduleBusinessObject=context.provider().fetch(ModuleBusinessObject.class);		
			// Only the caller's channel, as named by the AGI context, is changed.
			moduleBusinessObject.setRecordVariablesOnChannel(context.getCallerChannelName(),playAnnounce,recordAnnounce);
		}catch(Exception e){
			context.getLog().error("Could not set record announce",e);
		}
	}
}
