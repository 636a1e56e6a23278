/*
 * Runs an RMI debugger for module execution and, as an execute listener of the module runtime,
 * suspends executing threads at breakpoints. Clients register with a callback that must answer a
 * ping, receive a random id, and keep their breakpoints and step commands in a ClientStat. Before
 * and after each component runs, executing asks every client whether to stop. Each client that
 * says yes is recorded in a ThreadStat and told asynchronously. The thread then waits on that
 * ThreadStat until every such client releases it by resuming, stepping, goTo or unregistering. A
 * pinger drops unreachable clients every second.
 */
package de.galvimex.starface.module.core.runtime.debug;

import de.starface.core.component.StarfaceComponent;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.annotation.LifeCycleManagedByMasterComponent;
import de.starface.core.component.annotation.MasterComponentField;
import de.starface.core.component.concurrent.ExecutorComponent;
import de.starface.core.component.config.ConfigComponent;
import de.starface.core.component.jmx.JmxRmiComponent;
import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.rmi.debug.IDebugClient;
import de.galvimex.starface.module.core.rmi.debug.IDebugServer;
import de.galvimex.starface.module.core.rmi.debug.NotSerializableValue;
import de.galvimex.starface.module.core.rmi.debug.SuspendedThread;
import de.galvimex.starface.module.core.runtime.IExecuteListener;
import de.galvimex.starface.module.core.runtime.ModuleRuntime;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

import java.io.Serializable;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.math3.random.RandomDataGenerator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@LifeCycleManagedByMasterComponent
public class DebugServerImpl extends StarfaceComponent implements IDebugServer, IExecuteListener {

	@MasterComponentField
	private ModuleRegistry moduleRegistry;
	
	@ComponentField
	private ConfigComponent configComponent;

	@ComponentField
	private JmxRmiComponent jmxRmiComponent;
	
	@ComponentField
	private ExecutorComponent executorComponent;
	
	@ComponentField
	private ModuleRuntime moduleRuntime;

	private Logger log = LogManager.getLogger(DebugServerImpl.class);
	/**
	 * Client records by random id. Execution threads, the pinger and shutdown iterate over them
	 * while RMI calls add and remove entries.
	 */
	private ConcurrentHashMap<Long, ClientStat> registeredClients = new ConcurrentHashMap<>();
	/**
	 * Threads now waiting in executing, keyed by thread id. An entry exists only while its thread
	 * waits, so commands for a running thread find nothing and are ignored.
	 */
	private ConcurrentHashMap<Long, ThreadStat> stoppedThreads = new ConcurrentHashMap<>();
	private ScheduledFuture<?> clientPinger;

	@Override
	public void disableBreakPoint(long clientId, Serializable breakpointId) throws RemoteException {
		ClientStat stat = this.registeredClients.get(clientId);
		if (stat == null) return;
		stat.removeBreakpoint(breakpointId);
	}

	@Override
	public long registerClient(IDebugClient client, String user, String psw) throws RemoteException {
		if (client == null) throw new RemoteException("client reference is null");
		// we ping the client for test
		try {
			// A client whose callback cannot be reached fails here and never receives an id.
			client.ping();
		} catch (RemoteException e) {
			throw new RemoteException("Call back ping failed. Client is not reachable", e);
		}
		// generate random id
		long id;
		// Draws from 0 to Long.MAX_VALUE until an unused id turns up, so ids are never negative.
		do {
			id = new RandomDataGenerator().nextLong(0, Long.MAX_VALUE);
		} while (registeredClients.containsKey(id));
		// register client
		this.registeredClients.put(id, new ClientStat(id, client));
		return id;
	}

	@Override
	public void unregisterClient(long clientId) {
		// unregister client and clean up all breakpoints
		ClientStat client = this.registeredClients.remove(clientId);
		// Because the client is removed first, a second unregister, for example from both the
		// pinger and a failed notification, stops here without notifying again.
		if (client == null) return;
		try {
			client.getRemoteClient().unregistered();
		} catch (RemoteException e) {
			// we just try to send the unregister notification
			// if this fails it is not fatal.
			// so these remoteExceptions are just ignored.
		}
		// release the debugger from all stopped threads.
		// that are potentially stopped on this client id.
		// we notify all waiting threads that maybe locked by this client.
		// the thread should check that it does not have any other client
		// which is blocking it from resuming.
		// so the lock of the client is removed as well.
		for (ThreadStat ts : this.stoppedThreads.values()) {
			this.countDownClientOnThread(clientId, ts);
		}
	}

	@Override
	public Serializable enableBreakPoint(long clientId, String moduleId, String componentId) throws RemoteException {
		ClientStat stat = this.registeredClients.get(clientId);
		// Returns null for an unknown client; otherwise it returns the id array that
		// disableBreakPoint takes back.
		if (stat == null) return null;
		return stat.addBreakpoint(moduleId, componentId);
	}

	@Override
	public Object getVariableValue(long clientId, String variableId) throws RemoteException {
		// the variable is read in the thread that is suspended for this client
		ThreadStat context = this.stoppedThreads.values().stream().filter(ts -> ts.hasListenerClient(clientId)).findFirst().orElse(null);
		// If this client holds several threads, the first one the map iteration yields is used. If
		// it holds none, the result is null.
		if (context == null) return null;
		Object value = context.getContext().getLocalNamespace().getVariableValue(variableId);
		if (value == null) return null;
		// client expects serializable value
		try {
			// Trial serialization of the whole value graph. A value that is not Serializable fails
			// the cast, and one with a non-serializable member fails serialization; both return a
			// placeholder naming the class.
			SerializationUtils.serialize((Serializable) value);
		} catch (Exception e) {
			return new NotSerializableValue(value.getClass().getSimpleName());
		}
		return value;
	}

	@Override
	public void goTo(long clientId, long threadId, String componentId) throws RemoteException {
		ClientStat stat = this.registeredClients.get(clientId);
		if (stat == null) return;
		ThreadStat context = this.stoppedThreads.get(threadId);
		if (context == null) return;
		// The breakpoint is stored before the thread is released, so it is in place when the
		// thread reaches its next component. resumeExecution, step, stepIn and stepOut keep the
		// same order.
		stat.stepGoTo(threadId, componentId);
		this.countDownClientOnThread(clientId, context);
	}

	@Override
	public void resumeExecution(long clientId, long threadId) throws RemoteException {
		ClientStat stat = this.registeredClients.get(clientId);
		if (stat == null) return;
		ThreadStat context = this.stoppedThreads.get(threadId);
		if (context == null) return;
		stat.resume(threadId);
		this.countDownClientOnThread(clientId, context);
	}

	@Override
	public void step(long clientId, long threadId) throws RemoteException {
		ClientStat stat = this.registeredClients.get(clientId);
		if (stat == null) return;
		ThreadStat context = this.stoppedThreads.get(threadId);
		if (context == null) return;
		// The kind of step is chosen from where the stopped thread now is.
		stat.step(threadId, context.getContext().getInvocationInfo());
		this.countDownClientOnThread(clientId, context);
	}

	@Override
	public void stepIn(long clientId, long threadId) throws RemoteException {
		ClientStat stat = this.registeredClients.get(clientId);
		if (stat == null) return;
		ThreadStat context = this.stoppedThreads.get(threadId);
		if (context == null) return;
		stat.stepIn(threadId, context.getContext().getInvocationInfo());
		this.countDownClientOnThread(clientId, context);
	}

	@Override
	public void stepOut(long clientId, long threadId) throws RemoteException {
		ClientStat stat = this.registeredClients.get(clientId);
		if (stat == null) return;
		ThreadStat context = this.stoppedThreads.get(threadId);
		if (context == null) return;
		stat.stepOut(threadId, context.getContext().getInvocationInfo());
		this.countDownClientOnThread(clientId, context);
	}

	private void countDownClientOnThread(long clientId, ThreadStat stat) {
		// we add lock to avoid ping client thread is trying
		// to remove client from stoppedThread and this thread tries
		// to remove client from thread already.
		// when both access stat simultaneously an exception could occur.
		synchronized (stat) {
			// The thread wakes only when its last holder leaves. With two clients suspended on it,
			// the first release only removes that client's id.
			stat.removeListenerClient(clientId);
			if (!stat.hasBlockingClients()) {
				// notifyAll needs the monitor that executing waits on, and this block holds it.
				stat.notifyAll();
			}
		}
	}

	@Override
	public void executionCompleted(RuntimeEnvironmentImpl context) {
		// Clears every client's pending step for this thread, so the next execution on the same
		// thread does not start with a leftover step.
		long threadId = Thread.currentThread().threadId();
		for (ClientStat cs : this.registeredClients.values()) {
			cs.cleanUp(threadId);
		}
	}

	@Override
	public void beforeExecuting(RuntimeEnvironmentImpl context) {
		this.executing(context, false);
	}

	@Override
	public void afterExecuting(RuntimeEnvironmentImpl context) {
		this.executing(context, true);
	}

	private void executing(RuntimeEnvironmentImpl context, boolean afterExecution) {
		// With no clients nothing can suspend, so each step costs only this check.
		if (this.registeredClients.isEmpty()) return;
		Thread currentThread = Thread.currentThread();

		ThreadStat tStat = new ThreadStat(currentThread, false, context);
		// One snapshot is built up front and sent to every client that stops the thread.
		SuspendedThread info = tStat.createInfo();
		for (ClientStat cs : this.registeredClients.values()) {
			if (cs.shouldSuspend(currentThread.threadId(), context.getInvocationInfo())) {
				tStat.addListenerClient(cs.getClientId());
				// Notification runs on the executor, so a slow or dead client does not hold up the
				// checks of the other clients.
				notifyClient(cs, info);
			}
		}

		// block as long there are pending clients to wake up.
		// these clients can wake up this thread every time.
		synchronized (tStat) {
			// Checked again after every wakeup, so a notifyAll while other clients still hold the
			// thread, or an interrupt, sends it back to waiting.
			while (tStat.hasBlockingClients()) {
				// Put back on each pass and removed in finally, so the map never lists a thread
				// that has left the loop.
				this.stoppedThreads.put(currentThread.threadId(), tStat);
				try {
					tStat.wait();
				} catch (InterruptedException e) {
					// interruption is ignored, the loop checks the blocking clients again
				} finally {
					this.stoppedThreads.remove(currentThread.threadId());
				}
			}
		}
	}

	protected void notifyClient(ClientStat client, SuspendedThread info) {
		this.executorComponent.getScheduledExecutorService().execute(() -> {
				try {
					client.getRemoteClient().suspended(info);
				} catch (RemoteException e) {
					// A failed callback unregisters the client, which also releases any threads it
					// held.
					unregisterClient(client.getClientId());
				}
		});
	}

	@Override
	public Collection<SuspendedThread> getSuspendedThreads(long clientId) throws RemoteException {
		Long cId = clientId;
		// Returns a new list of snapshots, which later suspensions do not change.
		return this.stoppedThreads.values().stream()
				.filter(thread -> thread.hasListenerClient(cId))
				.map(ThreadStat::createInfo)
				.collect(Collectors.toCollection(LinkedList::new));
	}

	@Override
	protected void startComponent() throws Exception {
		// Port this object is exported on, 3002 unless configured; the registry itself starts from
		// the same configuration.
		int port = configComponent.getConfiguration().getIntProperty("module_registry_server_port", 3002);
		if (!jmxRmiComponent.startRmiRegistry(configComponent.getConfiguration())) {
			throw new IllegalStateException("No RMI Registry started");
		}
		Registry reg = jmxRmiComponent.getRmiRegistry();
		if (reg == null) {
			throw new IllegalStateException("No RMI Registry started");
		}
		Remote rem = UnicastRemoteObject.exportObject(this, port);
		// Bound under the interface's class name; rebind replaces any earlier binding of that
		// name.
		reg.rebind(IDebugServer.class.getName(), rem);

		this.moduleRuntime.removeListener(this);
		this.moduleRuntime.addListener(this);
		// periodically drop unreachable clients and wake threads that are no longer blocked
		this.clientPinger = this.executorComponent.getScheduledExecutorService().scheduleWithFixedDelay(() -> {
			for (ClientStat cs : this.registeredClients.values()) {
				// cancel(true) at shutdown interrupts this task, and this check stops it between
				// pings.
				if (Thread.interrupted()) return;
				try {
					cs.getRemoteClient().ping();
				} catch (RemoteException e) {
					this.unregisterClient(cs.getClientId());
				}
			}

			for (ThreadStat ts : this.stoppedThreads.values()) {
				// Wakes any waiting thread that has no holders left.
				ts.notifyIfNoClients();
			}
		}, 1, 1, TimeUnit.SECONDS);

		System.out.println("Module debugger server started at port " + port);
	}

	@Override
	protected boolean startupCondition() {
		// Off unless the configuration turns it on.
		return configComponent.getConfiguration().getBooleanProperty("modules_debug_server_start", false);
	}

	@Override
	protected void shutdownComponent() {
		// Removed first, so no new thread can suspend while the server shuts down.
		this.moduleRuntime.removeListener(this);

		try {
			Registry reg = jmxRmiComponent.getRmiRegistry();
			if (reg != null) {
				reg.unbind(IDebugServer.class.getName());
			}
		} catch (NotBoundException e) {
			//nop
		} catch (Exception e) {
			log.warn("Unbind failed: " + e.getLocalizedMessage());
		}

		if (this.clientPinger != null) this.clientPinger.cancel(true);

		for (ClientStat cs : this.registeredClients.values()) {
			// Unregistering every client releases the threads still waiting in executing.
			this.unregisterClient(cs.getClientId());
		}

		try {
			// true forces the unexport even while remote calls are still running.
			UnicastRemoteObject.unexportObject(this, true);
		} catch (NoSuchObjectException e) {
			log.warn("Unexport failed: " + e.getLocalizedMessage());
		}
	}
}
