/*
 * Exposed as "Unmount", this function wraps the given mount point path in a File and hands it,
 * with the runtime log, to SmbClient.unmount; it sets no output variable.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.SmbClient;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

import java.io.File;

/**
 * Unmounts a previously mounted file system or SMB share.
 * 
 */
@Function(name = "Unmount", description = "Unmount a file system or SMB share that was previously mounted by the module system and "
	+ "thus resides in the \'mnt\' directory.")
public class Umount2 implements IBaseExecutable {

	/**
	 * The mount directory of a mounted share.
	 */
	@InputVar(label = "Mount point", description = "Path to mount point.")
	public String mountPath = "";

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		// The path is not checked here: an empty mountPath becomes new File(""), and any exception
		// from unmount propagates to the caller.
		SmbClient.unmount(new File(this.mountPath), context.getLog());
	}

}
