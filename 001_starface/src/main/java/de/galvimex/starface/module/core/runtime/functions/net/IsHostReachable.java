/*
 * Checks whether a host answers within a timeout by passing hostIPAddress and timeout unchanged to
 * NetworkUtils.isHostReachable and storing its answer in result.
 */
package de.galvimex.starface.module.core.runtime.functions.net;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.utils.NetworkUtils;

@Function(description = "Checks if a host is reachable within given seconds.")
public class IsHostReachable implements IBaseExecutable
{

	@InputVar(label = "Host IP address")
	public String hostIPAddress;

	@InputVar(label = "Timeout", description = "Timeout of request in seconds")
	public int timeout;

	@OutputVar(label = "Result", description = "Whether the host was reachable.")
	public Boolean result;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception
	{
		// Any exception from NetworkUtils propagates out of execute, and result stays unassigned
		// in that case.
		result = NetworkUtils.isHostReachable(hostIPAddress, timeout);
	}
}
