package de.galvimex.starface.module.core.runtime.debug.breakpoints;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.runtime.InvocationInfo;
import de.galvimex.starface.module.core.runtime.debug.IBreakpoint;

/**
 * Step out of the current function: suspends after the statement that called it has run. The
 * call stack holds the caller's call statement right below the function, so that is the first
 * after-execution event with the stack cut back below the function. In the entry function there is
 * no caller, and the run goes on to its end.
 */
public class StepOutBreakpoint implements IBreakpoint {

	private final int callerDepth;

	public StepOutBreakpoint(InvocationInfo info) {
		int depth = 0;
		int size = 0;
		for (ExecutableObject eo : info.getAllCallstackElements()) {
			size++;
			if (depth == 0 && eo instanceof Function) {
				depth = size;
			}
		}
		// the stack is walked from the top, so "depth" elements come off until the caller is on top
		this.callerDepth = size - (depth == 0 ? size : depth);
	}

	@Override
	public boolean shouldSuspend(InvocationInfo info) {
		return info.getAfterExecution() && info.getAllCallstackElements().size() <= callerDepth;
	}
}
