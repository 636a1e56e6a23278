/*
 * Calls the built-in system, entities and database blocks from one function of a test module that
 * BlockFlow builds, then checks their outputs and their side effects. Calls chained with then run
 * in order within one run, and their outputs are gathered into the map that run returns. Registry
 * state is read through TestStart.registry(), and persisted module data through
 * TestModules.persister.
 */
package de.galvimex.starface.module.core.runtime.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.TestStart;
import de.galvimex.starface.module.core.TestModules;
import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.core.model.resource.FileType;
import de.galvimex.starface.module.core.runtime.InvalidModuleException;
import de.galvimex.starface.module.core.runtime.persistence.IPersister;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The built-in blocks on the system, on the running module and on its data, called from a module's
 * function.
 */
class SystemBlocksTest {

	/**
	 * Namespaces of the three block groups this class calls.
	 */
	private static final String SYSTEM = "starface.system";
	private static final String ENTITIES = "starface.entities";
	private static final String DB = "starface.db";

	@Test
	void system() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// Execute4 runs the command through a shell, since it uses ";", ">&2" and "exit 3".
			// Standard output, standard error and the exit status arrive as three separate
			// outputs: "out\n", "err\n" and 3. The Asterisk CLI call gives empty output here.
			flow.call(SYSTEM, "Log2").in("logLevel", "INFO").in("messages", "hello ").in("messages", "log")
					.then(SYSTEM, "SystemInfo").in("infoType", "ModuleName").out("value", "moduleName")
					.then(SYSTEM, "SystemInfo").in("infoType", "SFVersion").out("value", "version")
					.then(SYSTEM, "Sleep").in("seconds", 1)
					.then(SYSTEM, "Execute4").in("command", "echo out; echo err >&2; exit 3")
					.out("output", "output").out("errorOutput", "errorOutput").out("resultCode", "resultCode")
					.then(SYSTEM, "Execute4").in("executeAs", "Asterisk CLI Command").in("command", "core show channels")
					.out("output", "cliOutput");
			// The timer covers the whole run, so the one-second Sleep makes at least 1000 ms hold
			// whatever the other blocks take.
			long start = System.currentTimeMillis();
			Map<String, Object> out = flow.run();
			assertTrue(System.currentTimeMillis() - start >= 1000);
			assertEquals(BlockFlow.MODULE_NAME, out.get("moduleName"));
			assertEquals("9.0.1.0", out.get("version"));
			assertEquals("out\n", out.get("output"));
			assertEquals("err\n", out.get("errorOutput"));
			assertEquals(3, ((Number) out.get("resultCode")).intValue());
			assertEquals("", out.get("cliOutput"));
		}
	}

	/**
	 * Without an output buffer the output is still read, so a command that writes more than a pipe
	 * holds runs to its end.
	 */
	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void executeWithoutOutputBufferEnds() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// The command writes 300000 bytes to standard output and another 300000 to standard
			// error, more than a pipe buffer holds. With bufferSize 0 the output comes back empty,
			// yet exit status 4 still arrives. The timeout, run on its own thread, fails the test
			// if the process blocks.
			flow.call(SYSTEM, "Execute4").in("command", "head -c 300000 /dev/zero; head -c 300000 /dev/zero >&2; exit 4")
					.in("bufferSize", 0).out("output", "output").out("resultCode", "resultCode");
			Map<String, Object> out = flow.run();
			assertEquals(4, ((Number) out.get("resultCode")).intValue());
			assertEquals("", out.get("output"));
		}
	}

	/**
	 * An exception of a block ends the function: the caller gets no outputs.
	 */
	@Test
	void anExceptionEndsTheFunction() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// GetModuleName would have set "name", but once ThrowException runs, run returns an
			// empty map. Outputs already set are dropped too.
			flow.call(ENTITIES, "GetModuleName").out("moduleName", "name")
					.then(SYSTEM, "ThrowException");
			assertEquals(Map.of(), flow.run());
		}
	}

	/**
	 * No key signs module code here, so a module that runs a script as root gets no instance.
	 */
	@Test
	void executeAsRootIsRefusedForUnsignedCode() throws Exception {
		File script = Files.createTempFile("root", ".sh").toFile();
		Files.writeString(script.toPath(), "#!/bin/sh\necho root\n");
		try (BlockFlow flow = new BlockFlow()) {
			// The temporary script is bound as the resource "script" and passed to ExecuteAsRoot
			// by reference. run then throws InvalidModuleException instead of returning outputs.
			flow.resource("script", new FileResource("script", FileType.SHELL_SCRIPT, "sh"), script)
					.call(SYSTEM, "ExecuteAsRoot").ref("commandFile", "script");
			assertThrows(InvalidModuleException.class, flow::run);
		}
	}

	@Test
	void moduleInfo() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// DeactivateModuleInstance comes last because it disables the instance the other
			// blocks report on.
			flow.call(ENTITIES, "GetModuleInfo").out("moduleID", "moduleId").out("moduleName", "moduleName")
					.then(ENTITIES, "GetModuleName").out("moduleName", "name")
					.then(ENTITIES, "GetModuleInstanceId").out("moduleInstanceId", "instanceId")
					.then(ENTITIES, "GetModuleInstanceName").out("moduleInstanceName", "instanceName")
					.then(ENTITIES, "GetStarfaceVersion").out("version", "version")
					.then(ENTITIES, "CheckLicense").out("isValid", "licensed")
					.then(ENTITIES, "DeactivateModuleInstance").out("successful", "deactivated");
			Map<String, Object> out = flow.run();
			assertEquals(flow.moduleId(), out.get("moduleId"));
			assertEquals(BlockFlow.MODULE_NAME, out.get("moduleName"));
			assertEquals(BlockFlow.MODULE_NAME, out.get("name"));
			assertEquals(flow.instanceId(), out.get("instanceId"));
			assertEquals(BlockFlow.MODULE_NAME + "Instance", out.get("instanceName"));
			assertEquals("9.0.1.0", out.get("version"));
			assertEquals(false, out.get("licensed"));
			assertEquals(true, out.get("deactivated"));
			// The registry entry of the instance is now disabled. A second run on it returns an
			// empty map.
			assertTrue(TestStart.registry().getInstance(flow.instanceId()).getDisabled());
			assertEquals(Map.of(), flow.run());
		}
	}

	@Test
	void moduleData() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// Two Instance-scope writes to "counter" leave only "2", stored under the instance id
			// and not under the module id. The two WriteMultiValue calls have no scope, and both
			// values of "seen" are kept under the module id in the order written.
			flow.call(DB, "WriteValue").in("key", "counter").in("scope", "Instance").in("value", "1")
					.then(DB, "WriteValue").in("key", "counter").in("scope", "Instance").in("value", "2")
					.then(DB, "WriteMultiValue").in("key", "seen").in("value", "a")
					.then(DB, "WriteMultiValue").in("key", "seen").in("value", "b")
					.then(DB, "UpdateStatement").in("statement", "CREATE TABLE notes (txt VARCHAR(20))").out("count", "created")
					.then(DB, "UpdateStatement").in("statement", "INSERT INTO notes VALUES ('a'), ('b')").out("count", "inserted")
					.then(DB, "UpdateStatement").in("statement", "INSERT INTO missing VALUES (1)").out("errorOccured", "failed");
			Map<String, Object> out = flow.run();
			// The persister is looked up by module id and holds values keyed by owner id, so one
			// persister answers for both the instance and the module.
			IPersister persister = TestModules.persister(flow.moduleId());
			assertEquals(List.of("2"), persister.getValues(flow.instanceId(), "counter"));
			assertEquals(List.of(), persister.getValues(flow.moduleId(), "counter"));
			assertEquals(List.of("a", "b"), persister.getValues(flow.moduleId(), "seen"));
			// UpdateStatement gives the number of rows changed: 0 for CREATE TABLE and 2 for the
			// two-row INSERT. A statement on a missing table sets errorOccured, and the run still
			// returns its outputs.
			assertEquals(0, ((Number) out.get("created")).intValue());
			assertEquals(2, ((Number) out.get("inserted")).intValue());
			assertEquals(true, out.get("failed"));
		}
	}
}
