/*
 * Mounts an SMB share for the running module instance by passing the host, share name, credentials
 * and security mode to SmbClient.mount, together with the instance id and the log. A returned
 * mount point means success, and its absolute path becomes mountDir; null leaves mountDir empty
 * and successful false.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.SmbClient;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;

/**
 * Mounts an existing Windows/SMB-Share for the current module instance.
 * 
 */
@Function(description = "Mounts a Windows/SMB-Share. The share can be unmounted by the 'Unmount' function from the same library. Still "
	+ "mounted shares will be automatically unmounted when the system is restarted, or when the module or the corresponding instance is "
	+ "removed.")
public class SMBMount implements IBaseExecutable {

	/**
	 * The Host of the SMB-Share.
	 */
	@InputVar
	public String host;

	/**
	 * Name of the SMB-Share.
	 */
	@InputVar(label = "Name",description = "Name of the Windows/SMB-Share.")
	public String shareName = "";

	/**
	 * The User for the SMB-Share.
	 */
	@InputVar(label = "User")
	public String user = "";

	/**
	 * The Password for the SMB-Share.
	 */
	@InputVar(label = "Password")
	public String password = "";

	/**
	 * The value is handed to SmbClient.mount as given; this class does not check it against the
	 * listed choices.
	 */
	@InputVar(label = "Security", description = "Security Setting for SMB. Select from \'ntlmsspi\', \'ntlmssp\' "
		+ "(default), \'ntlmv2i\', \'ntlmv2\', \'ntlmi\', \'ntlm\', \'krb5i\', \'krb5\' or \'none\'.")
	public String smbSec = "ntlmssp";

	/**
	 * The mount directory after mounting this SMB-Share.
	 */
	@OutputVar(label = "Mount point", description = "Path to the mount point. An empty string is returned in case the mount was not" + " successful.")
	public String mountDir = "";

	@OutputVar(label = "Success", description = "True if successfully mounted.")
	public boolean successful;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		// Exceptions thrown by SmbClient.mount are not caught here and propagate to the caller;
		// only a null return counts as failure.
		File mountPoint = SmbClient.mount(context.getInvocationInfo().getModuleInstance().getId(), this.host, this.shareName, 
				this.user, this.password, this.smbSec, context.getLog());
		// successful is derived purely from the return value, so it agrees with mountDir: true
		// with a path, or false with the empty default.
		this.successful = (mountPoint != null);
		if(this.successful) {

			this.mountDir = mountPoint.getAbsolutePath();
		}
	}
}
