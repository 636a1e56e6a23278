/*
 * Serializable snapshot of a stopped thread. The constructor copies only the ids of the given
 * executables into its own call stack and keeps the module, instance and thread identifiers
 * alongside them.
 */
package de.galvimex.starface.module.core.rmi.debug;

import de.galvimex.starface.module.core.model.ExecutableObject;

import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedDeque;

public class SuspendedThread implements Serializable {

	private static final long serialVersionUID = 1L;
	private final ConcurrentLinkedDeque<String> callStack = new ConcurrentLinkedDeque<String>();
	private final long threadId;
	private final String threadName;
	private final String moduleId;
	private final String moduleInstanceId;

	public SuspendedThread(final ConcurrentLinkedDeque<ExecutableObject> callStack, final String moduleId,
			final String moduleInstanceId, final long threadId, final String threadName) {
		super();
		// push adds at the head, so the copied order is reversed: a source deque A, B, C is stored
		// as C, B, A.
		for (ExecutableObject exe : callStack) {
			this.callStack.push(exe.getId());
		}

		this.moduleId = moduleId;
		this.moduleInstanceId = moduleInstanceId;
		this.threadId = threadId;
		this.threadName = threadName;
	}

	/**
	 * Equality and hash use only threadId, so two snapshots of the same thread with different
	 * stacks compare equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (threadId ^ (threadId >>> 32));
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj instanceof SuspendedThread == false) {
			return false;
		}
		final SuspendedThread other = (SuspendedThread) obj;
		if (threadId != other.threadId) {
			return false;
		}
		return true;
	}

	/**
	 * Returns a fresh copy on each call, so callers cannot change the stored stack.
	 */
	public ConcurrentLinkedDeque<String> getCallStack() {
		return new ConcurrentLinkedDeque<String>(callStack);
	}

	public long getThreadId() {
		return threadId;
	}

	public String getThreadName() {
		return threadName;
	}

	public String getModuleId() {
		return moduleId;
	}

	public String getModuleInstanceId() {
		return moduleInstanceId;
	}

}
