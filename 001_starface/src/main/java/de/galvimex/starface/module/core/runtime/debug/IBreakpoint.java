/*
 * Decides from an invocation's state whether the debugged thread should suspend.
 */
package de.galvimex.starface.module.core.runtime.debug;

import de.galvimex.starface.module.core.runtime.InvocationInfo;

public interface IBreakpoint {

	boolean shouldSuspend(InvocationInfo info);
}
