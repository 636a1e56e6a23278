/*
 * Tests remote access to the module system: the remote registry and the debugger, both looked up
 * in the RMI registry, and the modules' MBeans on the platform MBean server. The remote registry
 * hands out modules and instances as compressed bytes, which unpack inflates and unmarshals back
 * into model objects. The debugger test registers an exported callback client, keeps the token it
 * gets for every later call, stops a run on a breakpoint, reads a variable, steps, resumes and
 * finally unregisters.
 */
package de.galvimex.starface.module.core;

import static de.galvimex.starface.module.core.TestModules.call;
import static de.galvimex.starface.module.core.TestModules.runs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.TestStart;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.JaxbPersister;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.rmi.IModuleRegistryRemote;
import de.galvimex.starface.module.core.rmi.debug.IDebugClient;
import de.galvimex.starface.module.core.rmi.debug.IDebugServer;
import de.galvimex.starface.module.core.rmi.debug.SuspendedThread;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.config.ConfigComponent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.InflaterInputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The remote registry and the debugger over RMI, and the MBeans over JMX.
 */
class RemoteAccessTest {

	@AfterEach
	void removeModules() throws Exception {
		TestModules.removeAll();
	}

	/**
	 * The registry call boots the system before the lookup; the port is the "rmi.registry.port"
	 * setup value, or the default RMI port 1099.
	 */
	private static Registry rmiRegistry() throws Exception {
		TestStart.registry();
		int port = StarfaceComponentProvider.getInstance().fetch(ConfigComponent.class).getSetupValueAsInt("rmi.registry.port", Registry.REGISTRY_PORT);
		return LocateRegistry.getRegistry(port);
	}

	/**
	 * The bytes are zlib-compressed XML, so they are inflated before JAXB unmarshals them.
	 */
	private static ExecutableObject unpack(byte[] data) throws Exception {
		return JaxbPersister.unmarshalObject(new InflaterInputStream(new ByteArrayInputStream(data)));
	}

	@Test
	void remoteRegistryHandsOutModulesAndInstances() throws Exception {
		Module module = TestModules.demo("Remote Demo");
		String instance = TestModules.install(module, "rem1");
		IModuleRegistryRemote remote = (IModuleRegistryRemote) rmiRegistry().lookup(IModuleRegistryRemote.class.getName());

		assertEquals("Remote Demo", ((Module) unpack(remote.getModule(module.getId()))).getName());
		assertEquals("rem1", ((ModuleInstance) unpack(remote.getInstance(instance))).getName());
		boolean listed = false;
		// Every module handed out must be non-internal, so built-in modules such as
		// "starface.math" stay out, while the demo must appear among them.
		for (byte[] data : remote.getModules()) {
			Module listedModule = (Module) unpack(data);
			listed |= listedModule.getId().equals(module.getId());
			assertTrue(!listedModule.getInternal());
		}
		assertTrue(listed);
	}

	/**
	 * A debugger client as IDebugServer describes it: it gets a token, sets a breakpoint on a
	 * statement of a module, reads a variable where the run stopped, steps and resumes.
	 */
	static class DebugClient implements IDebugClient {
		/**
		 * The callbacks do nothing: the test polls getSuspendedThreads instead of waiting for
		 * suspended.
		 */
		@Override
		public void suspended(SuspendedThread thread) {
		}

		@Override
		public void unregistered() {
		}

		@Override
		public void ping() {
		}
	}

	@Test
	void debuggerStopsAtABreakpointStepsAndResumes() throws Exception {
		Module module = TestModules.demo("Debug Demo");
		String instance = TestModules.install(module, "dbg1");
		// the last statement of "max": max = best
		ExecutableObject last = module.getFunctionByName("max").getChildren().get(2);
		// The id of the variable definition is what getVariableValue takes to read best.
		String best = module.getFunctionByName("max").getChildren().get(0).getId();
		IDebugServer server = (IDebugServer) rmiRegistry().lookup(IDebugServer.class.getName());
		DebugClient client = new DebugClient();
		// The client is exported on an anonymous port so the server can call it back; the token
		// returned identifies it in every later call.
		long token = server.registerClient((IDebugClient) UnicastRemoteObject.exportObject(client, 0), module.getId(), null);
		try {
			server.enableBreakPoint(token, module.getId(), last.getId());
			// The call runs on another thread because it blocks while suspended at the breakpoint.
			CompletableFuture<Map<String, Object>> run = CompletableFuture.supplyAsync(() -> {
				try {
					return call(instance, module, "max", Map.of("items", List.of(3, 9, 4)));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});

			SuspendedThread stopped = suspended(server, token);
			assertEquals(last.getId(), stopped.getCallStack().getLast());
			// For items 3, 9, 4, best goes 0 -> 3 -> 9 and stays 9, since 4 is not greater.
			assertEquals(9, ((Number) server.getVariableValue(token, best)).intValue());
			server.step(token, stopped.getThreadId());
			// the step stops again once the statement has run
			stopped = suspended(server, token);
			server.resumeExecution(token, stopped.getThreadId());
			// After resuming, the run finishes, and "max" returns 9 within 10 s.
			assertEquals(9.0, ((Number) run.get(10, TimeUnit.SECONDS).get("max")).doubleValue());
		} finally {
			// Unregistering and force-unexporting the client also run when an assertion fails, so
			// no callback object stays exported.
			server.unregisterClient(token);
			UnicastRemoteObject.unexportObject(client, true);
		}
	}

	/**
	 * Polls up to 200 times at 50 ms intervals (about 10 s) and returns the first suspended thread
	 * found.
	 */
	private static SuspendedThread suspended(IDebugServer server, long token) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (!server.getSuspendedThreads(token).isEmpty()) {
				return server.getSuspendedThreads(token).iterator().next();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no thread suspended");
	}

	@Test
	void mbeansExportModulesAndCallEntryPoints() throws Exception {
		Module module = TestModules.demo("JMX Demo");
		TestModules.install(module, "jmx1");
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// The MBean is named after the module's name, not its id; its "id" attribute gives the id.
		ObjectName moduleBean = new ObjectName("STARFACE:type=Modules,name=JMX Demo");
		assertEquals(module.getId(), server.getAttribute(moduleBean, "id"));

		File file = File.createTempFile("jmx-export", ".sfm");
		// The signature array names the operation's single String parameter, the target path.
		server.invoke(moduleBean, "export", new Object[] { file.getPath() }, new String[] { String.class.getName() });
		assertTrue(file.length() > 0);
		file.delete();

		// The entry point's MBean name nests the module, instance and entry point names; "record"
		// is invoked with no arguments, and the count is read at once because it has run by the
		// time invoke returns.
		server.invoke(new ObjectName("STARFACE:type=Modules,name=JMX Demo,instances=instances,instanceName=jmx1,entryPoints=EntryPoints,entryPointName=record"),
				"invoke", null, null);
		assertEquals(1, runs("jmx1", "record"));
	}
}
