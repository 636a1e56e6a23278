/*
 * Breakpoint that suspends a debugged run just before the component with a given id executes.
 */
package de.galvimex.starface.module.core.runtime.debug.breakpoints;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.runtime.InvocationInfo;
import de.galvimex.starface.module.core.runtime.debug.IBreakpoint;

/**
 * "Go to": suspends before the component with the given id runs.
 */
public class ExactBreakpoint implements IBreakpoint {

	private final String componentId;

	public ExactBreakpoint(String componentId) {
		this.componentId = componentId;
	}

	@Override
	public boolean shouldSuspend(InvocationInfo info) {
		ExecutableObject current = info.getCurrentComponent();
		// Only before-execution events match, so each run of the component suspends once; a null
		// current component never matches.
		return !info.getAfterExecution() && current != null && componentId.equals(current.getId());
	}
}
