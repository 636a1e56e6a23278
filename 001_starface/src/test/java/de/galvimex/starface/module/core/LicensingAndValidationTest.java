/*
 * Covers three registry paths: a module that needs a licence when the licence server grants none,
 * finding module updates and installing a module file left in the download folder, and validation
 * that attaches errors and warnings with quick fixes to statements and blocks instance creation
 * while errors remain. Every test works on the registry that TestStart starts once per JVM, and
 * the modules made here are removed after each test.
 */
package de.galvimex.starface.module.core;

import static de.galvimex.starface.module.core.TestModules.add;
import static de.galvimex.starface.module.core.TestModules.call;
import static de.galvimex.starface.module.core.TestModules.define;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.TestStart;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.InsufficientModuleLicenseException;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ModuleInstanceProject;
import de.galvimex.starface.module.core.model.ModuleProject;
import de.galvimex.starface.module.core.model.ObjectReference;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.errors.BasicError;
import de.galvimex.starface.module.core.model.errors.DeprecatedWarning;
import de.galvimex.starface.module.core.model.errors.FunctionNotFoundError;
import de.galvimex.starface.module.core.model.errors.FunctionSignatureChangedWarning;
import de.galvimex.starface.module.core.model.errors.VariableNotFoundError;
import de.galvimex.starface.module.core.model.statement.FunctionCallStatement;
import de.galvimex.starface.module.core.model.statement.IfStatement;
import de.galvimex.starface.module.core.model.statement.TypedVariableDefinition;
import de.galvimex.starface.module.core.model.statement.VariableAssignmentStatement;
import de.galvimex.starface.module.core.runtime.InvalidModuleException;
import de.galvimex.starface.module.core.runtime.licensing.ModuleLicenser;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.license.manager.ws.generated.module.Availability;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Licensing against the licence server stand-in (which refuses every licence), module updates
 * from it, and the validation of modules.
 */
class LicensingAndValidationTest {

	@AfterEach
	void removeModules() throws Exception {
		TestModules.removeAll();
	}

	@Test
	void moduleThatNeedsALicenceGetsNoEnabledInstance() throws Exception {
		ModuleRegistry registry = TestStart.registry();
		Module module = TestModules.demo("Licensed Demo");
		// The flag is saved with the module and read back from the registry before any instance
		// exists.
		module.setRequiresLicense(true);
		TestModules.save(module);
		assertTrue(registry.getModule(module.getId()).getRequiresLicense());

		ModuleInstanceProject project = registry.createModuleInstance(module.getId(), "lic1");
		// Asking for an enabled instance is not enough: without a licence the registry keeps the
		// instance disabled.
		project.getObject().setDisabled(false);
		registry.updateModuleInstance(project);
		String id = project.getObject().getId();
		assertTrue(registry.getInstance(id).getDisabled());
		assertThrows(InsufficientModuleLicenseException.class, () -> registry.activateModuleInstance(registry.getInstance4Edit(id), true));
		// The instance is not running, so calling its function returns an empty output map rather
		// than a sum.
		assertTrue(call(id, module, "sum", Map.of("limit", 2)).isEmpty());

		ModuleLicenser licenser = StarfaceComponentProvider.getInstance().fetch(ModuleLicenser.class);
		// A known module with no licence is allowed 0 instances; an unknown module id gives -1.
		assertEquals(0, licenser.getNumberOfAllowedInstances(module.getId()));
		assertFalse(licenser.isLicenseSufficientFor(module.getId()));
		assertEquals(-1, licenser.getNumberOfAllowedInstances("no-such-module"));
	}

	@Test
	void moduleUpdatesComeOnlyAsFilesFromTheRefusingLicenceServer() throws Exception {
		ModuleRegistry registry = TestStart.registry();
		Module module = TestModules.demo("Update Demo");
		TestModules.install(module, "upd1");
		ModuleUpdateComponent updates = StarfaceComponentProvider.getInstance().fetch(ModuleUpdateComponent.class);
		// get() throws if the update list holds no entry for this module, which fails the test.
		ModuleUpdate update = updates.findAvailableUpdates("en").stream().filter(u -> u.getModule().getId().equals(module.getId())).findFirst().get();
		assertEquals(Availability.NOT_AVAILABLE, update.getAvailableUpdate().getAvailability());

		// a module file that the download left in the folder is installed from there
		boolean hadHome = ModuleUpdateComponent.MODULE_DOWNLOAD_DIR.getParentFile().exists();
		ModuleUpdateComponent.MODULE_DOWNLOAD_DIR.mkdirs();
		// Exports the module as a file into the download folder and removes it from the registry,
		// so only that file can bring it back.
		registry.exportModule(module.getId(), new File(ModuleUpdateComponent.MODULE_DOWNLOAD_DIR, "update.sfm"));
		registry.removeModule(registry.getModule(module.getId()));
		updates.installDownloadedModules();
		assertNotNull(registry.getModule(module.getId()));
		// Installing the downloaded modules also deletes the download folder.
		assertFalse(ModuleUpdateComponent.MODULE_DOWNLOAD_DIR.exists());
		if (!hadHome) {
			ModuleUpdateComponent.MODULE_DOWNLOAD_DIR.getParentFile().delete();
		}
	}

	@Test
	void validationGivesErrorsWarningsAndQuickFixes() throws Exception {
		ModuleRegistry registry = TestStart.registry();
		Module module = TestModules.demo("Validation Demo");
		// Children of the function, in order: 0 defines x, 1 assigns from the unknown variable
		// "missing", 2 is an if with a constant condition, 3 is the math call.
		Function function = TestModules.function(module, "broken");
		TypedVariableDefinition x = define(function, "x", VariableType.NUMBER, "1");
		add(function, new VariableAssignmentStatement(x.getId(), "missing", true));
		add(function, new IfStatement()).setInputValue("condition", "true", false);
		FunctionCallStatement math = add(function, TestModules.plus(x.getId(), "1", x.getId()));
		// The plus call takes its description URL from the built-in "Math-2" function of
		// "starface.math".
		assertEquals(TestModules.builtIn("starface.math", "Math-2").getDescriptionURL(), math.getDescriptionURL());
		// Dropping input b makes the call's signature differ from the called function's.
		math.removeInputVar(math.getInputVar("b"));
		TestModules.save(module);
		// While the module has an error, creating an instance of it fails.
		assertThrows(InvalidModuleException.class, () -> registry.createModuleInstance(module.getId(), "val1"));

		ModuleProject edit = registry.getModule4Edit(module.getId());
		Function broken = edit.getObject().getFunctionByName("broken");
		// Child 1 reads a variable that does not exist, which is reported at the ERROR level.
		BasicError error = broken.getChildren().get(1).getErrors().get(0);
		assertInstanceOf(VariableNotFoundError.class, error);
		assertEquals(BasicError.Level.ERROR, error.getLevel());
		assertInstanceOf(DeprecatedWarning.class, broken.getChildren().get(2).getErrors().get(0));
		// Child 3 may carry several messages, so the signature warning is searched for by type.
		BasicError changed = broken.getChildren().get(3).getErrors().stream().filter(FunctionSignatureChangedWarning.class::isInstance).findFirst().get();
		assertEquals(BasicError.Level.WARNING, changed.getLevel());

		// Applying the first quick fix of each, then validating again, clears the messages of
		// children 1 and 3.
		error.getQuickFixes().get(0).performFix();
		changed.getQuickFixes().get(0).performFix();
		registry.validateObject(edit.getObject());
		assertTrue(broken.getChildren().get(1).getErrors().isEmpty());
		assertTrue(broken.getChildren().get(3).getErrors().isEmpty());
		// Once updated without errors the module accepts a new instance under the name that was
		// refused before.
		registry.updateModule(edit);
		assertNotNull(TestModules.instance(module, "val1"));
	}

	@Test
	void callsAfterACallWithoutTargetAreStillChecked() throws Exception {
		Module module = TestModules.demo("Call Check Demo");
		Function function = TestModules.function(module, "calls");
		// A call with no target comes first; validation must go on past it to the call after it.
		add(function, new FunctionCallStatement());
		FunctionCallStatement gone = add(function, new FunctionCallStatement());
		gone.setTarget(new ObjectReference("other-module", "gone", "gone"));
		TestStart.registry().validateObject(module);
		// The second call points to a module and function that don't exist and gets a
		// FunctionNotFoundError.
		assertInstanceOf(FunctionNotFoundError.class, gone.getErrors().get(0));
	}
}
