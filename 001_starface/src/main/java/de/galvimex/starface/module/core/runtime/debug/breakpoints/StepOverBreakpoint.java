package de.galvimex.starface.module.core.runtime.debug.breakpoints;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.runtime.InvocationInfo;
import de.galvimex.starface.module.core.runtime.debug.IBreakpoint;

/**
 * Step over a function call: suspends after the component with the given id has run, so the
 * statements of the called function are passed without stopping.
 */
public class StepOverBreakpoint implements IBreakpoint {

	private final String componentId;

	public StepOverBreakpoint(String componentId) {
		this.componentId = componentId;
	}

	@Override
	public boolean shouldSuspend(InvocationInfo info) {
		ExecutableObject current = info.getCurrentComponent();
		return info.getAfterExecution() && current != null && componentId.equals(current.getId());
	}
}
