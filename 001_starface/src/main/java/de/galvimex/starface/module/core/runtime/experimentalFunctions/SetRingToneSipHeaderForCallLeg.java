/*
 * Attaches a CustomizedRingToneSettings carrying only a SIP header value to the caller's channel
 * through ModuleBusinessObject, and logs any exception instead of rethrowing it.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.callhandling.model.asterisk.CustomizedRingToneSettings;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

/**
 * Function to set custom ringtone for calls on given channel.
 */
@Function(description="Set ring tone in sip header",visibility=Visibility.Private)
public class SetRingToneSipHeaderForCallLeg extends CallHandlingFunction{
	
	/**
	 * Passed on unchanged, with no check for null or blank.
	 */
	@SuppressWarnings("PMD.SingularField")
	@InputVar(label="RING_TONE",description="Sip Header of the ringing sound.",type=VariableType.STRING)
	public String ringToneSipHeader;


	@Override
	protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception{
		try{
			ModuleBusinessObject moduleBusinessObject=context.provider().fetch(ModuleBusinessObject.class);
			
			// A fresh settings object is used for each call, and only the SIP header is set on it
			// here.
			CustomizedRingToneSettings customizedRingToneSettings=new CustomizedRingToneSettings();
			
			customizedRingToneSettings.setRingToneSipHeader(ringToneSipHeader);
			// Only the caller's channel, as named by the AGI context, receives these settings.
			moduleBusinessObject.setCustomRingToneSettingsForChannel(context.getCallerChannelName(),customizedRingToneSettings);
			
		}catch(Exception e){
			context.getLog().error("Could not set record announce",e);
		}
	}
}
