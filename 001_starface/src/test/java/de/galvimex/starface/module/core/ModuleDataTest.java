/*
 * Tests the module data store and the instance log through the registry that TestStart boots. Each
 * test installs a demo module with one instance through TestModules, gets the module's persister
 * from the runtime, and checks what comes back after writes, deletes, removals, failures and a
 * freeze. The Recorder class run by the demo's entry points is what writes notes and log lines
 * here.
 */
package de.galvimex.starface.module.core;

import static de.galvimex.starface.module.core.TestModules.call;
import static de.galvimex.starface.module.core.TestModules.persister;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.TestStart;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ModuleInstanceProject;
import de.galvimex.starface.module.core.runtime.log.ILogger;
import de.galvimex.starface.module.core.runtime.persistence.IPersister;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.SerializationException;
import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The data of modules in their Derby databases, and the logs of instances.
 */
class ModuleDataTest {

	/**
	 * Runs after every test so that modules, instances and their data installed by one test are
	 * gone before the next; only modules registered in TestModules are removed.
	 */
	@AfterEach
	void removeModules() throws Exception {
		TestModules.removeAll();
	}

	@Test
	void moduleDataIsReadBackWithPatterns() throws Exception {
		Module module = TestModules.demo("Data Demo");
		TestModules.install(module, "data1");
		IPersister data = persister(module.getId());
		// The three keys differ only after "user": an underscore, a letter and an underscore
		// followed by two digits, so a wildcard '_' would show up as an extra match.
		data.setValue("s", List.of("user_1"), "a");
		data.setValue("s", List.of("userX1"), "b");
		data.setValue("s", List.of("user_12"), "c");

		// '?' is one character and '*' any; '_' and '%' in a key stand for themselves
		assertEquals(List.of("a"), data.getValues("s", "user_?"));
		// "user_1*" matches "user_1" ('*' matching nothing) and "user_12", but not "userX1",
		// because the underscore is literal; the result order is not asserted, hence the set.
		assertEquals(Set.of("a", "c"), Set.copyOf(data.getValues("s", "user_1*")));
		assertEquals(Set.of("user_1", "userX1", "user_12"), Set.copyOf(data.getKeys("s", "user*")));
		// No key contains a literal '%', so the pattern matches nothing.
		assertTrue(data.getValues("s", "user%").isEmpty());
		// "user?1" matches "user_1" and "userX1" (one character between "user" and "1") but not
		// "user_12", which is the only key left.
		data.deleteValues("s", "user?1");
		assertEquals(List.of("user_12"), data.getKeys("s", "*"));
		// no scope is the empty scope, for the keys as for the values
		data.setValue(null, List.of("global"), "g");
		assertEquals(List.of("g"), data.getValues(null, "global"));
		assertEquals(List.of("global"), data.getKeys(null, "global"));
	}

	@Test
	void instanceDataGoesWithItsInstanceAndModuleDataStays() throws Exception {
		ModuleRegistry registry = TestStart.registry();
		Module module = TestModules.demo("Scope Demo");
		String instance = TestModules.install(module, "scope1");
		// Waits until the InstanceCreated stage has run Recorder once, so the instance scope
		// already holds runs = 1 before the call.
		TestModules.awaitRuns("scope1", "InstanceCreated", 1);
		call(instance, module, "record", Map.of("note", "hello"));
		// the runs of the instance share its scope
		assertEquals(2, registry.getInstanceScopes().get(instance).get("runs"));
		IPersister data = persister(module.getId());
		// Recorder stores the note under the instance id as scope and the entry point name as key.
		assertEquals(List.of("hello"), data.getValues(instance, "record"));
		// The module id is a scope of its own, apart from any instance, so this value must survive
		// the removal below.
		data.setValue(module.getId(), List.of("shared"), 42);

		registry.removeModuleInstance(registry.getInstance(instance));
		assertTrue(data.getValues(instance, "*").isEmpty());
		assertEquals(42, data.getValue(module.getId(), "shared"));
	}

	@Test
	void aFailedWriteIsRolledBackAndLeavesNoLocks() throws Exception {
		Module module = TestModules.demo("Failed Write Demo");
		TestModules.install(module, "failed1");
		IPersister data = persister(module.getId());
		data.setValue("s", List.of("k"), 1);
		// the list is serializable, its element is not: the write fails after the old value was deleted
		assertThrows(SerializationException.class, () -> data.setValue("s", List.of("k"), new ArrayList<>(List.of(new Object()))));
		assertEquals(1, data.getValue("s", "k"));
		data.setValue("s", List.of("k"), 2);
		assertEquals(2, data.getValue("s", "k"));
	}

	@Test
	void frozenDatabasesHoldWritesUntilUnfrozen() throws Exception {
		ModuleRegistry registry = TestStart.registry();
		Module module = TestModules.demo("Freeze Demo");
		TestModules.install(module, "freeze1");
		IPersister data = persister(module.getId());
		data.setValue("s", List.of("k"), 1);

		CompletableFuture<Void> write;
		// The freeze comes before the write starts; the finally unfreezes even when the assertion
		// fails, so that later writes are not held.
		registry.freeze();
		try {
			write = CompletableFuture.runAsync(() -> {
				try {
					data.setValue("s", List.of("k"), 2);
				} catch (Exception e) {
					// Runnable cannot throw checked exceptions; the wrapped one resurfaces from
					// write.get.
					throw new IllegalStateException(e);
				}
			});
			// Half a second is long enough for an unheld write to finish, so a write that is still
			// open shows it was held by the freeze.
			Thread.sleep(500);
			assertFalse(write.isDone());
		} finally {
			registry.unfreeze();
		}
		// Once unfrozen the held write must finish within 10 s; a failure inside it is rethrown
		// here.
		write.get(10, TimeUnit.SECONDS);
		assertEquals(2, data.getValue("s", "k"));
	}

	@Test
	void instanceLogIsLevelledTailedExportedAndCleared() throws Exception {
		ModuleRegistry registry = TestStart.registry();
		Module module = TestModules.demo("Log Demo");
		String instance = TestModules.install(module, "log1");
		// The level is set on an edit copy and only takes effect on the instance's logger once it
		// is saved back.
		ModuleInstanceProject project = registry.getInstance4Edit(instance);
		project.getObject().setLogLevel(Level.INFO);
		registry.updateModuleInstance(project);
		ILogger log = registry.getLogForInstance(instance);
		assertEquals(Level.INFO, log.getLogLevel());

		call(instance, module, "record", Map.of());
		// Recorder's info line carries the name of its class and "instance.entryPoint", here
		// "log1.record".
		assertTrue(log.getLogText(10).contains("[Recorder] ran log1.record"));
		File zip = log.exportLogs();
		try (ZipFile entries = new ZipFile(zip)) {
			assertTrue(entries.stream().anyMatch(e -> e.getName().endsWith("log.log")));
		}
		zip.delete();

		// Both steps are needed: clearing removes the earlier "ran" line, and the ERROR level
		// keeps the new info line out.
		log.clear();
		log.setLogLevel(Level.ERROR);
		call(instance, module, "record", Map.of());
		assertFalse(log.getLogText(10).contains("ran"));
		assertTrue(registry.getAvailableLogLevels().contains(Level.DEBUG));
	}
}
