package de.galvimex.starface.module.core.runtime.debug.breakpoints;

import de.galvimex.starface.module.core.runtime.InvocationInfo;
import de.galvimex.starface.module.core.runtime.debug.IBreakpoint;

/**
 * Single step: suspends at the next debug event of the thread, before or after a component,
 * including components of called functions.
 */
public class StepBreakpoint implements IBreakpoint {

	@Override
	public boolean shouldSuspend(InvocationInfo info) {
		return true;
	}
}
