/*
 * Holds the breakpoints of one debug client. Static breakpoints are keyed by module id and
 * component id. Dynamic breakpoints are one-shot, set per thread by the step, stepOut, goTo and
 * stepIn commands. shouldSuspend is asked at each execution step: a static hit clears the thread's
 * pending dynamic breakpoint, and a dynamic hit is used up. The methods that touch the maps lock
 * the instance.
 */
package de.galvimex.starface.module.core.runtime.debug;

import de.galvimex.starface.module.core.model.statement.AbstractFunctionCallStatement;
import de.galvimex.starface.module.core.rmi.debug.IDebugClient;
import de.galvimex.starface.module.core.runtime.InvocationInfo;
import de.galvimex.starface.module.core.runtime.debug.breakpoints.ExactBreakpoint;
import de.galvimex.starface.module.core.runtime.debug.breakpoints.StepBreakpoint;
import de.galvimex.starface.module.core.runtime.debug.breakpoints.StepOutBreakpoint;
import de.galvimex.starface.module.core.runtime.debug.breakpoints.StepOverBreakpoint;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.map.MultiKeyMap;

public class ClientStat {

	private final long clientId;
	private final IDebugClient remoteClient;
	/**
	 * Only whether a key is present counts; the stored values are null.
	 */
	private final MultiKeyMap staticBreakpoints = new MultiKeyMap();
	/**
	 * Holds at most one pending breakpoint per thread id; each new step command replaces the
	 * previous one.
	 */
	private final Map<Long, IBreakpoint> dynamicBreakpoints = new HashMap<>();

	public ClientStat(long id, IDebugClient remoteClient) {
		this.clientId = id;
		this.remoteClient = remoteClient;
	}

	public synchronized Serializable addBreakpoint(String moduleId, String componentId) {
		this.staticBreakpoints.put(moduleId, componentId, null);
		// The returned pair is the id that removeBreakpoint takes back. Adding the same pair twice
		// leaves a single entry.
		return new String[] { moduleId, componentId };
	}

	public synchronized void removeBreakpoint(Serializable breakpointId) {
		// An id of any other shape is ignored.
		if (breakpointId instanceof String[] key && key != null && key.length >= 2) {
			this.staticBreakpoints.remove(key[0], key[1]);
		}
	}

	public synchronized boolean shouldSuspend(long threadId, InvocationInfo info) {
		// Static breakpoints match only before a component runs. A hit also drops the thread's
		// pending step, so that step does not fire again right after.
		if (!info.getAfterExecution() && this.staticBreakpoints.containsKey(info.getModuleInstance().getModuleId(), info.getCurrentComponent().getId())) {
			this.dynamicBreakpoints.remove(threadId); // remove step breakpoints for that thread
			return true;
		}

		IBreakpoint bp = this.dynamicBreakpoints.get(threadId);
		if (bp != null && bp.shouldSuspend(info)) {
			this.dynamicBreakpoints.remove(threadId);
			return true;
		}
		return false;
	}

	public synchronized void step(long threadId, InvocationInfo info) {
		// Before a function call runs, a step-over breakpoint keyed by that component is used,
		// where stepIn would stop inside the callee. In every other case the thread stops at the
		// next component.
		if (info.getCurrentComponent() instanceof AbstractFunctionCallStatement && !info.getAfterExecution()) {
			this.dynamicBreakpoints.put(threadId, new StepOverBreakpoint(info.getCurrentComponent().getId()));
		} else {
			this.dynamicBreakpoints.put(threadId, new StepBreakpoint());
		}
	}

	public synchronized void stepIn(long threadId, InvocationInfo info) {
		// same as step except it is stepping into callee statements as well
		this.dynamicBreakpoints.put(threadId, new StepBreakpoint());
	}

	public synchronized void stepOut(long threadId, InvocationInfo info) {
		this.dynamicBreakpoints.put(threadId, new StepOutBreakpoint(info));
	}

	public synchronized void stepGoTo(long threadId, String componentId) {
		this.dynamicBreakpoints.put(threadId, new ExactBreakpoint(componentId));
	}

	public void resume(long threadId) {
		// Dropping the pending step lets the thread run until a static breakpoint matches.
		this.cleanUp(threadId);
	}

	public long getClientId() {
		return this.clientId;
	}

	public IDebugClient getRemoteClient() {
		return this.remoteClient;
	}

	public synchronized void cleanUp(long threadId) {
		this.dynamicBreakpoints.remove(threadId);
	}
}
