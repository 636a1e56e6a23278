/*
 * Tests the life of modules and instances through ModuleRegistry: saving, versioning, reloading,
 * export, import, cloning, configuring, disabling and removing. The demo module's lifecycle entry
 * points run Recorder, which counts each stage in the system scope under "instanceName.stage". The
 * tests read these counts with runs when the stage must already have run and with awaitRuns when
 * it is waited for. Files in MODULES_REPO_DIR and MODULES_INSTANCE_DIR are checked to see that
 * removals also reach the disk.
 */
package de.galvimex.starface.module.core;

import static de.galvimex.starface.module.core.TestModules.awaitRuns;
import static de.galvimex.starface.module.core.TestModules.call;
import static de.galvimex.starface.module.core.TestModules.runs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.TestStart;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.ModuleInstanceProject;
import de.galvimex.starface.module.core.model.ObjectReference;
import de.galvimex.starface.module.core.runtime.ModuleNotFoundException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.management.MBeanException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Modules and instances through the registry, as the Module Manager and Designer use it.
 */
class ModuleRegistryTest {

	@AfterEach
	void removeModules() throws Exception {
		TestModules.removeAll();
	}

	@Test
	void moduleIsSavedListedReloadedAndRemoved() throws Exception {
		ModuleRegistry registry = TestStart.registry();
		// A module created but not saved already gets a default name starting with "Module".
		assertTrue(registry.createNewModule().getObject().getName().startsWith("Module"));
		Module module = TestModules.demo("Registry Demo");
		String instance = TestModules.install(module, "reg1");
		// The repository folder of a module is named after its id and holds the module's
		// descriptor file.
		File dir = new File(ModuleRegistry.MODULES_REPO_DIR, module.getId());
		assertTrue(new File(dir, Module.DEFAULT_FILENAME).isFile());

		long version = registry.getModule(module.getId()).getVersion();
		// Saving an unchanged edit copy still raises the version by exactly 1 and fires
		// ModuleLoaded for the existing instance.
		registry.updateModule(registry.getModule4Edit(module.getId()));
		assertEquals(version + 1, registry.getModule(module.getId()).getVersion());
		awaitRuns("reg1", "ModuleLoaded", 1);
		assertTrue(registry.getModules().stream().anyMatch(m -> m.getId().equals(module.getId())));
		// The pairs are keyed by module id.
		assertTrue(registry.getModuleIdsNames(false, false, Locale.ENGLISH).stream().anyMatch(p -> p.getKey().equals(module.getId())));
		// the built-in modules come from the function-block folders
		assertTrue(registry.getModule("starface.math").getInternal());

		// A reload restarts the instances, so SystemStarted runs for reg1.
		registry.reload();
		awaitRuns("reg1", "SystemStarted", 1);
		// With no start configured for reg1, the loop runs i = 1..4 and totals 0 + 1 + 2 + 3 + 4 =
		// 10, stopping when i = 4 is no longer less than 4.
		assertEquals(10.0, ((Number) call(instance, module, "sum", Map.of("limit", 4)).get("total")).doubleValue());

		registry.removeModule(registry.getModule(module.getId()));
		// Counted right after the call, so ModuleDeleted has run by the time removeModule returns.
		assertEquals(1, runs("reg1", "ModuleDeleted"));
		assertNull(registry.getModule(module.getId()));
		assertNull(registry.getInstance(instance));
		// Removal also deletes the module folder and the instance folder.
		assertFalse(dir.exists());
		assertFalse(new File(ModuleRegistry.MODULES_INSTANCE_DIR, instance).exists());
	}

	@Test
	void moduleFileIsExportedImportedAndCloned() throws Exception {
		ModuleRegistry registry = TestStart.registry();
		Module module = TestModules.demo("Export Demo");
		TestModules.install(module, "exp1");
		// the host example of the README runs on this file
		File file = new File("target/demo-module.sfm");
		registry.exportModule(module.getId(), file);
		assertEquals(module.getId(), registry.loadModule(file).getId());

		// The copy gets a new id, " Copy" after its name and the given write password; it is
		// tracked so removeAll deletes it too.
		Module copy = registry.cloneModule(module.getId(), "secret");
		TestModules.track(copy.getId());
		assertEquals("Export Demo Copy", copy.getName());
		assertNotEquals(module.getId(), copy.getId());
		assertTrue(copy.checkWritePassword("secret"));

		registry.removeModule(registry.getModule(module.getId()));
		// The original is removed first, so the import brings the module back under its exported
		// id.
		registry.importModule(file.getPath(), false);
		String instance = TestModules.instance(module, "exp2");
		// 0 + 1 + 2 = 3 for limit 2, and "record" answering "exp2.record" shows the imported
		// module still runs the Recorder class file.
		assertEquals(3.0, ((Number) call(instance, module, "sum", Map.of("limit", 2)).get("total")).doubleValue());
		assertEquals("exp2.record", call(instance, module, "record", Map.of()).get("run"));

		File notAModule = File.createTempFile("not-a-module", ".sfm");
		Files.write(notAModule.toPath(), List.of("text"));
		// A plain text file is not a module, and the import refuses it with an MBeanException.
		assertThrows(MBeanException.class, () -> registry.importModule(notAModule.getPath(), true));
		notAModule.delete();
	}

	@Test
	void instanceIsConfiguredDisabledAndRemoved() throws Exception {
		ModuleRegistry registry = TestStart.registry();
		Module module = TestModules.demo("Instance Demo");
		TestModules.save(module);
		ModuleInstanceProject project = registry.createModuleInstance(module.getId());
		String name = project.getObject().getName();
		// Without a given name, the instance is named after its module with "Instance" appended;
		// the next one gets a "2" after that.
		assertEquals("Instance DemoInstance", name);
		// start is given as a value (false: not a reference), so "sum" with limit 4 gives 100 + 10
		// = 110.
		project.getObject().setInputValue("start", "100", false);
		registry.activateModuleInstance(project, true);
		String id = project.getObject().getId();
		awaitRuns(name, "InstanceCreated", 1);
		assertEquals(110.0, ((Number) call(id, module, "sum", Map.of("limit", 4)).get("total")).doubleValue());
		assertEquals("Instance DemoInstance2", registry.createModuleInstance(module.getId()).getObject().getName());

		registry.activateModuleInstance(registry.getInstance4Edit(id), false);
		// Counted at once: InstanceDeactivated has run by the time the call returns, and a
		// disabled instance answers a call with an empty map.
		assertEquals(1, runs(name, "InstanceDeactivated"));
		assertTrue(call(id, module, "sum", Map.of("limit", 4)).isEmpty());
		registry.activateModuleInstance(registry.getInstance4Edit(id), true);
		awaitRuns(name, "InstanceActivated", 1);
		// the change that disabled it found the instance disabled and did not run
		awaitRuns(name, "InstanceChanged", 1);

		ModuleInstance instance = registry.getInstance(id);
		registry.removeModuleInstance(instance);
		// InstanceDeleted has run once by the time removeModuleInstance returns, and the instance
		// folder is gone as well.
		assertEquals(1, runs(name, "InstanceDeleted"));
		assertNull(registry.getInstance(id));
		assertFalse(new File(ModuleRegistry.MODULES_INSTANCE_DIR, id).exists());
	}

	@Test
	void instanceOfAnUnknownModuleIsRefused() throws Exception {
		ModuleInstance instance = new ModuleInstance(new ObjectReference("no-such-module"), "lost");
		// The instance points to a module id that the registry does not know, so saving it is
		// refused; nothing is installed, so nothing needs cleaning up.
		assertThrows(ModuleNotFoundException.class, () -> TestStart.registry().updateModuleInstance(new ModuleInstanceProject(instance)));
	}
}
