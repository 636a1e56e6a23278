/*
 * Tracks one suspended executing thread: its runtime context and the set of client ids that hold
 * it. DebugServerImpl makes the thread wait on this object's monitor while the set is not empty.
 * Clients remove themselves, and notifyAll wakes the thread to check again. createInfo builds the
 * SuspendedThread snapshot sent to clients.
 */
package de.galvimex.starface.module.core.runtime.debug;

import de.galvimex.starface.module.core.rmi.debug.SuspendedThread;
import de.galvimex.starface.module.core.runtime.InvocationInfo;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ThreadStat {
		private final RuntimeEnvironmentImpl context;
		private final boolean afterExecution;
		/**
		 * A synchronized set, so hasBlockingClients and hasListenerClient, which do not lock this
		 * object, can read it while clients are added and removed.
		 */
		private final Set<Long> listenerClients = Collections.synchronizedSet(new HashSet<>());
		private final Thread thread;

		public ThreadStat(Thread thread, boolean afterExecution, RuntimeEnvironmentImpl context) {
			this.afterExecution = afterExecution;
			this.context = context;
			this.thread = thread;
		}

		public RuntimeEnvironmentImpl getContext() {
			return context;
		}

		public boolean getAfterExecution() {
			return this.afterExecution;
		}

		public synchronized void addListenerClient(Long clientId) {
			this.listenerClients.add(clientId);
		}

		public synchronized void removeListenerClient(Long clientId) {
			this.listenerClients.remove(clientId);
		}

		public boolean hasBlockingClients() {
			return !this.listenerClients.isEmpty();
		}

		public synchronized void notifyIfNoClients() {
			// notifyAll needs this object's monitor, which is the one the suspended thread waits
			// on.
			if (!this.hasBlockingClients()) {
				this.notifyAll();
			}
		}

		public SuspendedThread createInfo() {
			// Read at call time, so the snapshot shows where the context stands now.
			InvocationInfo info = context.getInvocationInfo();
			return new SuspendedThread(info.getAllCallstackElements(), info.getModule().getId(),info.getModuleInstance().getId(), this.thread.threadId(), this.thread.getName());
		}

		public boolean hasListenerClient(Long clientId) {
			return this.listenerClients.contains(clientId);
		}
}
