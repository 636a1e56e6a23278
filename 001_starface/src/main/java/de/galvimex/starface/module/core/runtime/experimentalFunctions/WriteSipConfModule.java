/*
 * Calls SipConfWriter.writeConfAndReload to write the SIP configuration and reload it, logging any
 * exception instead of passing it on.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.starface.core.asterisk.config.SipConfWriter;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.functions.io.FileFunction;

@Function(description = "Write Sip Conf", visibility = Visibility.Private)
public class WriteSipConfModule extends FileFunction {

	@Override
	public void execute(final IRuntimeEnvironment con){
		// execute declares no exceptions, so a failure shows up only in the log, with the class
		// name as its message.
		try{
			SipConfWriter.writeConfAndReload();
		}
		catch(Exception e){
			con.getLog().error("WriteSipConfModule", e);
		}
	}

}
