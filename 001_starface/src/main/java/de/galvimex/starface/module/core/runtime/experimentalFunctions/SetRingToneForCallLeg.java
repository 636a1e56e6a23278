/*
 * Attaches a custom ring tone to the caller's channel: it resolves the tone file among the
 * resource files, builds CustomizedRingToneSettings from the server domain, the web port and the
 * file's absolute path, and passes them to ModuleBusinessObject. A file that cannot be found
 * leaves the channel untouched, and any exception is logged rather than rethrown.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.callhandling.model.asterisk.CustomizedRingToneSettings;
import de.galvimex.starface.helpers.network.NetworkConfigurationComponent;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

import java.io.File;

/**
 * Function to set custom ringtone for calls on given channel.
 */
@Function(description="Set ring tone for snoms",visibility=Visibility.Private)
public class SetRingToneForCallLeg extends CallHandlingFunction{
	
	@SuppressWarnings("PMD.SingularField")
	@InputVar(label="RING_TONE",description="Filename of the ringing sound.",type=VariableType.STRING)
	public String ringToneFile;

	/**
	 * Stored as given with no check, so a null or blank value reaches the settings unchanged.
	 */
	@InputVar(label="SERVER_DOMAIN",description="Server ip address or domain name.",type=VariableType.STRING)
	public String serverDomainName;
	
	@Override
	protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception{
		try{
			// When no resource file is found, nothing is set and nothing is logged.
			File tmpFile=context.findResourceFile(ringToneFile);
			if(tmpFile!=null){
				ModuleBusinessObject moduleBusinessObject=context.provider().fetch(ModuleBusinessObject.class);
			
				CustomizedRingToneSettings customizedRingToneSettings=new CustomizedRingToneSettings();
		
				NetworkConfigurationComponent netComponent=context.provider().fetch(NetworkConfigurationComponent.class);
				// The HTTP port is used when HTTP is enabled, otherwise the HTTPS port; either
				// string is parsed, e.g. "80" gives 80.
				if(netComponent.isHttpEnabled()){
					// A port string that is not a number throws NumberFormatException, which the
					// outer catch logs.
					customizedRingToneSettings.setPort(Integer.parseInt(netComponent.getHttpPort()));
				}else{
					customizedRingToneSettings.setPort(Integer.parseInt(netComponent.getHttpsPort()));
				}
				customizedRingToneSettings.setRingToneDomainName(serverDomainName);
				// The absolute local path is stored, not the name given as input.
				customizedRingToneSettings.setRingToneFile(tmpFile.getAbsolutePath());
			
				moduleBusinessObject.setCustomRingToneSettingsForChannel(context.getCallerChannelName(),customizedRingToneSettings);
			
			}
		}catch(Exception e){
			context.getLog().error("Could not set record announce",e);
		}
	}
}
