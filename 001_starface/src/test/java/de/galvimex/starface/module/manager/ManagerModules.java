package de.galvimex.starface.module.manager;

import de.galvimex.starface.TestStart;
import de.galvimex.starface.module.core.TestModules;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ModuleInstanceProject;
import de.galvimex.starface.module.core.model.ModuleProject;
import de.galvimex.starface.module.core.model.ModuleType;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.core.model.gui.bool.Checkbox;
import de.galvimex.starface.module.core.model.gui.date.DateTimeInput;
import de.galvimex.starface.module.core.model.gui.resource.KeyValueMap;
import de.galvimex.starface.module.core.model.gui.resource.UploadFileInput;
import de.galvimex.starface.module.core.model.gui.text.PasswordInput;
import de.galvimex.starface.module.core.model.gui.text.TextChoice;
import de.galvimex.starface.module.core.model.gui.text.TextInput;
import de.galvimex.starface.module.core.model.gui.text.TextList;
import de.galvimex.starface.module.core.model.gui.timer.TimerSettingsInput;

import java.util.ArrayList;
import java.util.List;

/**
 * Modules for the Module Manager, built as the Module Designer builds them: a configuration tab
 * with a field of each kind, in this order (sub-form i of the tab): 0 text, 1 list, 2 map, 3 file,
 * 4 timer, 5 checkbox, 6 choice (a, b), 7 date and time, 8 password; and an AGI entry point at the
 * call stage PostTargetDetermination. Modules saved here are removed by
 * {@link TestModules#removeAll()}.
 */
final class ManagerModules {

	private ManagerModules() {
	}

	static Module module(String name, String password) {
		Module module = Module.createNewModule();
		module.setName(name);
		module.setVendor("Vendor of " + name);
		module.setModuleType(ModuleType.EXTENDED);
		module.setWritePassword(password);
		InputGUITab tab = new InputGUITab();
		tab.setName("Fields");
		module.getGUITabs().add(tab);
		field(module, tab, new TextInput(), "Text");
		field(module, tab, new TextList(), "List");
		field(module, tab, new KeyValueMap(), "Map");
		field(module, tab, new UploadFileInput(), "File");
		field(module, tab, new TimerSettingsInput(), "Timer");
		field(module, tab, new Checkbox(), "Check");
		field(module, tab, new TextChoice(), "Choice").setChoices(new ArrayList<>(List.of("a", "b")));
		field(module, tab, new DateTimeInput(), "When");
		field(module, tab, new PasswordInput(), "Secret");

		Function function = TestModules.function(module, "stage");
		TestModules.entryPoint(module, new AGIKernelEntryPoint(), "stage", function.createReference())
				.setStage(AGIKernelEntryPoint.CallStage.PostTargetDetermination);
		return module;
	}

	private static <T extends InputGUIDescriptor> T field(Module module, InputGUITab tab, T field, String name) {
		field.setName(name);
		Variable variable = field.createVariable();
		variable.setName("GUI_" + name.toUpperCase());
		module.addInputVar(variable);
		tab.getChildren().add(field);
		field.setParent(tab);
		return field;
	}

	/**
	 * Saves the module through the registry, as the Module Designer does.
	 */
	static Module save(Module module) throws Exception {
		TestModules.track(module.getId());
		TestStart.registry().updateModule(new ModuleProject(module));
		return TestStart.registry().getModule(module.getId());
	}

	/**
	 * Creates an instance of the saved module and saves it; returns its id.
	 */
	static String instance(Module module, String name) throws Exception {
		ModuleInstanceProject instance = TestStart.registry().createModuleInstance(module.getId(), name);
		TestStart.registry().updateModuleInstance(instance);
		return instance.getObject().getId();
	}
}
