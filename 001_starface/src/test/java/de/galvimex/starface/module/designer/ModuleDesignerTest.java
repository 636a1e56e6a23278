/*
 * Drives the Module Designer web pages through a WebApp client the way a user's browser would,
 * then reads the saved module back from the registry to check what the pages did. Each test opens
 * a designer conversation. It keeps the conversation id in cid and the last HTML response in page,
 * and the helpers at the bottom read page to find links, ids and form fields before replacing it
 * with the next response. Because of this, steps must run in the order a user would click them,
 * and an assertion about page always refers to the latest request. Every module name carries this
 * instance's random tag, and after each test the modules with that tag are removed from the
 * registry.
 */
package de.galvimex.starface.module.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.TestStart;
import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.TestModules;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ModuleInstanceProject;
import de.galvimex.starface.module.core.model.ModuleType;
import de.galvimex.starface.module.core.model.MultipleValueVariable;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.AGIServiceEntryPoint.ConfigScope;
import de.galvimex.starface.module.core.model.entryPoint.LifeCycleEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.RpcEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.TimerEntryPoint;
import de.galvimex.starface.module.core.model.expression.ExpressionWithVariables;
import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.core.model.gui.ResourceKeyEntry;
import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.core.model.statement.CommentStatement;
import de.galvimex.starface.module.core.model.statement.EvaluableIfStatement;
import de.galvimex.starface.module.core.model.statement.ForkedFunctionCallStatement;
import de.galvimex.starface.module.core.model.statement.FunctionCallStatement;
import de.galvimex.starface.module.core.model.statement.PlainScriptStatement;
import de.galvimex.starface.module.core.model.statement.TypedVariableDefinition;
import de.galvimex.starface.module.core.model.statement.VariableAssignmentStatement;
import de.galvimex.starface.module.manager.WebApp;
import de.galvimex.starface.persistence.Pbx;
import de.starface.com.rpc.server.RpcObjectRegistry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.sf.json.JSONObject;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the Module Designer, over HTTP against the web application as a browser uses it:
 * it follows the links of the pages and posts their forms.
 */
class ModuleDesignerTest {

	/**
	 * Path prefix put before every designer action by open, post, json, submit and click, so the
	 * action names in the tests are written relative to it.
	 */
	private static final String DESIGNER = "../designer/";
	/**
	 * Field-name prefix of the statement configuration form in the function editor; configAction
	 * builds the matching action path, and this prefixes the inputs posted to it.
	 */
	private static final String CONFIG = "moduleDesigner.development.function.edit.componentEditor.componentConfig";
	/**
	 * The same kind of prefix for the GUI component configuration form; configure adds it to each
	 * field name it is given.
	 */
	private static final String GUI_CONFIG = "moduleDesigner.gui.tab.edit.componentEditor.componentConfig";
	/**
	 * Captures the 36-character id of the option whose text is exactly NewFunction, the first
	 * function created; [^>]* lets attributes such as selected sit between the value and the
	 * closing bracket, so both `<option value="…">NewFunction<` and `<option value="…"
	 * selected>NewFunction<` match.
	 */
	private static final String NEW_FUNCTION = "option value=\"([-0-9a-f]{36})\"[^>]*>NewFunction<";

	/**
	 * The first eight characters of a random UUID, appended to every module name (and used as a
	 * telephone number in one test). This lets module() find this test's module and lets
	 * removeModules delete only what this instance created.
	 */
	private final String tag = UUID.randomUUID().toString().substring(0, 8);
	private final WebApp web;
	/**
	 * Conversation id of the open designer session. It is set by designNew, or from the editModule
	 * page in shell, and open, post, json and submit send it so the server applies each request to
	 * the same module being edited.
	 */
	private String cid;
	/**
	 * The last page fetched. Every request helper overwrites it, and click, find, statements,
	 * line, entryPoint and submit scrape it.
	 */
	private String page;

	/**
	 * JUnit Jupiter creates a new instance of the class for each test method by default, so each
	 * test gets its own client, tag, cid and page.
	 */
	ModuleDesignerTest() throws Exception {
		web = new WebApp();
	}

	/**
	 * Runs after every test, even a failed one, and removes each registered module whose name
	 * contains this instance's tag; names such as "Shell " + tag are matched by contains, not by
	 * equality.
	 */
	@AfterEach
	void removeModules() throws Exception {
		ModuleRegistry registry = TestStart.registry();
		for (Module module : registry.getModules()) {
			if (module.getName().contains(tag)) {
				registry.removeModule(module);
			}
		}
	}

	@Test
	void shell() throws Exception {
		// The control page must offer "New module" before designNew follows the creation action
		// directly.
		assertTrue(web.get(DESIGNER + "control.action").contains("New module"));
		designNew();
		// Each pair holds a tab caption to click and a text the resulting page must contain:
		// either a button caption such as "New tab" or a field name such as
		// moduleDesigner.settings.moduleName.
		for (String[] tab : new String[][] { { "Development", "New function" }, { "GUI", "New tab" }, { "Resources", "New resource" },
				{ "Timer", "New timer" }, { "Log", "moduleDesigner.log.logSize" }, { "Language", "Import translations" },
				{ "Settings", "moduleDesigner.settings.moduleName" } }) {
			assertTrue(click(tab[0]).contains(tab[1]), page);
		}
		settings("Shell " + tag, "usePassword", "true", "modulePassword", "secret");
		assertTrue(json("control!cancelModule.action").getBoolean("modified"));
		// Applying writes the module into the registry; module() can only find it after this step,
		// and the password check on the next lines runs against the stored module.
		open("control!applyModule.action");
		Module module = module("Shell " + tag);
		assertTrue(module.checkWritePassword("secret") && !module.checkWritePassword("other"));
		assertFalse(json("control!cancelModule.action").getBoolean("modified"));
		// The save posts the password fields again together with the new vendor, then checks that
		// the saved module has that vendor and that the module list search by tag shows it.
		settings("Shell " + tag, "moduleVendor", "Saved vendor", "usePassword", "true", "modulePassword", "secret");
		assertTrue(open("control!saveModule.action").contains("is saved"), page);
		assertEquals("Saved vendor", module("Shell " + tag).getVendor());
		assertTrue(web.post("moduleList.control.action", Map.of("moduleManager.searchTerm", tag)).contains("Shell " + tag));

		// editing asks for the password of a protected module
		page = web.get(DESIGNER + "control!editModule.action?moduleId=" + module.getId() + "&modulePass=wrong");
		assertTrue(page.contains("The module was not found or the password is wrong."), page);
		page = web.get(DESIGNER + "control!editModule.action?moduleId=" + module.getId() + "&modulePass=secret");
		// Opening the module for editing starts a new conversation, so cid is read from this page;
		// later requests would otherwise go to the conversation opened by designNew.
		cid = find("conversationId=([-0-9a-f]{36})");
		assertTrue(page.contains("New function") && page.contains("Shell " + tag), page);
	}

	@Test
	void settingsAndEntryPoints() throws Exception {
		designNew();
		settings("Settings " + tag, "moduleVendor", "Vendor", "moduleShortDescription", "short", "moduleDescription", "long");
		click("Development");
		click("New function");
		click("Settings");
		// The type select is posted alone, and the returned page must show EXTENDED as selected;
		// the entry point buttons clicked next are taken from that page.
		assertTrue(post("settings.control!selectModuleType.action", "moduleType", "EXTENDED").contains("value=\"EXTENDED\" selected"), page);
		// Adds one entry point to each of four sections; entryPoint(section) later picks the first
		// id after each section's heading.
		for (String add : List.of("Add a call stage entry point", "Add a service entry point", "Add a life cycle entry point", "Add an RPC entry point")) {
			click(add);
		}
		// Read from the entry point function choice on the Settings page; only NewFunction exists
		// at this point.
		String functionId = find(NEW_FUNCTION);
		String kernel = entryPoint("Call stages");
		post("settings.control!selectEntrypointType.action", "selectedEntryPointId", kernel, "selectedEntryPointType", "PreLineDial");
		post("settings.control!selectEntrypointFunction.action", "selectedEntryPointId", kernel, "selectedFunctionId", functionId);
		post("settings.control!selectEntrypointService.action", "selectedEntryPointId", entryPoint("Services"), "selectedServiceScope", "GROUP");
		// the stage of a life cycle entry point travels as the service scope
		post("settings.control!selectEntrypointLifeCycle.action", "selectedEntryPointId", entryPoint("Life cycle"), "selectedServiceScope",
				"InstanceDeleted");
		// The settings form is posted again with every text field, plus the name and type of the
		// only RPC entry point, which is therefore at index 0.
		settings("Settings " + tag, "moduleVendor", "Vendor", "moduleShortDescription", "short", "moduleDescription", "long",
				"entryPointForm.rpcEntrypoints[0].name", "calc", "entryPointForm.rpcEntrypoints[0].type", "XMLRPC_noauth");
		post("settings.control!deleteEntryPoint.action", "selectedEntryPointId", entryPoint("Services"));
		open("control!applyModule.action");

		Module module = module("Settings " + tag);
		assertEquals(List.of("Vendor", "short", "long", ModuleType.EXTENDED), List.of(module.getVendor(), module.getShortDescription(),
				module.getDescription(), module.getModuleType()));
		assertEquals(3, module.getEntryPoints().size());
		AGIKernelEntryPoint stage = module.getAgiKernelEntryPoints().getFirst();
		assertEquals(AGIKernelEntryPoint.CallStage.PreLineDial, stage.getStage());
		assertEquals(functionId, stage.getReferencedFunctionId());
		assertTrue(module.getAgiServiceEntryPoints(EnumSet.allOf(ConfigScope.class)).isEmpty());
		assertEquals(LifeCycleEntryPoint.Stage.InstanceDeleted, module.getLifeCycleEntryPoints(EnumSet.allOf(LifeCycleEntryPoint.Stage.class))
				.getFirst().getStage());
		assertEquals(List.of("calc", RpcEntryPoint.Type.XMLRPC_noauth), List.of(module.getRpcEntryPoints().getFirst().getName(),
				module.getRpcEntryPoints().getFirst().getType()));

		// a name is required
		assertTrue(post("settings.control.action", "moduleDesigner.settings.moduleName", "").contains("The module needs a name."), page);
	}

	@Test
	void moduleTypeChangeIsConfirmedWhileNumbersAreAssigned() throws Exception {
		designNew();
		settings("Type " + tag);
		open("control!applyModule.action");
		Module module = module("Type " + tag);
		ModuleRegistry registry = TestStart.registry();
		// An instance must exist so that a telephone number can be assigned to its service;
		// createModuleInstance alone is followed by updateModuleInstance to store it.
		ModuleInstanceProject instance = registry.createModuleInstance(module.getId(), "type " + tag);
		registry.updateModuleInstance(instance);
		String service = instance.getObject().getId() + ":" + module.getAgiServiceEntryPoints(EnumSet.allOf(ConfigScope.class)).getFirst().getId();
		// These three rows add a number whose extension is the tag, a service with the name built
		// above, and a link row that joins the two by those names; this is the number assignment
		// the designer warns about.
		Pbx.sql("INSERT INTO telephonenumber (extention) VALUES ('" + tag + "')");
		Pbx.sql("INSERT INTO service (name) VALUES ('" + service + "')");
		Pbx.sql("INSERT INTO telephonenumber2service (telephonenumberid, serviceid) SELECT t.id, s.id FROM telephonenumber t, service s "
				+ "WHERE t.extention = '" + tag + "' AND s.name = '" + service + "'");
		// Asking for AGI does not change the type yet: the page shows the warning, keeps SERVICE
		// selected and leaves out the entry point type select.
		assertTrue(post("settings.control!selectModuleType.action", "moduleType", "AGI").contains("Changing its type removes these assignments."), page);
		assertTrue(page.contains("value=\"SERVICE\" selected") && !page.contains("name=\"selectedEntryPointType\""), page);
		// Only the confirmation switches the type. After it the AGI entry point type select
		// appears and the registry reports no instance with number assignments for the module.
		post("settings.control!confirmedModuleTypeChange.action");
		assertTrue(page.contains("value=\"AGI\" selected") && page.contains("name=\"selectedEntryPointType\""), page);
		assertFalse(registry.existsInstancesWithNumberAssignments(module.getId()));
		// Removes the telephone number row added for this test, keyed by the tag.
		Pbx.sql("DELETE FROM telephonenumber WHERE extention = '" + tag + "'");
	}

	@Test
	void functions() throws Exception {
		designNew();
		settings("Functions " + tag);
		click("Development");
		click("New function");
		click("New function");
		assertTrue(page.contains(">NewFunction<") && page.contains(">NewFunction2<"), page);
		// the first function is the target of the module's entry point
		click(">NewFunction<", "");
		assertTrue(page.contains("Function NewFunction<"), page);
		// Copy and Paste of NewFunction create the next free numbered name, NewFunction3, because
		// NewFunction2 already exists.
		click("Copy");
		click("Paste");
		assertTrue(page.contains(">NewFunction3<"), page);
		click(">NewFunction<", "");
		// Cut takes the selected NewFunction away; the delete link after NewFunction2 then removes
		// that one, so only NewFunction3 is saved.
		click("Cut");
		assertFalse(page.contains(">NewFunction<"), page);
		click(">NewFunction2<", "delete");
		open("control!applyModule.action");
		Module module = module("Functions " + tag);
		assertEquals(List.of("NewFunction3"), module.getFunctions().stream().map(Function::getName).toList());
		// the entry point of a cut function points at no function
		assertTrue(module.getEntryPoints().stream().noneMatch(ep -> ep.getReferencedFunctionId() != null
				&& module.getFunctionById(ep.getReferencedFunctionId()) == null));
	}

	@Test
	void functionSettings() throws Exception {
		designNew();
		settings("Function settings " + tag);
		click("Development");
		click("New function");
		String init = "moduleDesigner.development.function.init.";
		// Each add post creates an empty row; the rows must exist before their fields are posted
		// by index (two inputs, one output).
		post("development.function.init.control!addInputVar.action");
		post("development.function.init.control!addInputVar.action");
		post("development.function.init.control!addOutputVar.action");
		post("development.function.init.control.action", init + "name", "calc", init + "description", "computes", init + "public", "true",
				init + "inputVars[0].name", "a", init + "inputVars[0].type", "NUMBER", init + "inputVars[1].name", "b",
				init + "outputVars[0].name", "sum", init + "outputVars[0].type", "NUMBER", init + "outputVars[0].description", "the sum");
		// Only the second input's name is posted, renamed to the first input's name "a", and the
		// page must report the duplicate.
		assertTrue(post("development.function.init.control.action", init + "inputVars[1].name", "a").contains("An input variable has this name already."), page);
		// Removing row 1 leaves the single input "a", and the assertions then check that its type
		// is still NUMBER from the earlier post.
		post("development.function.init.control!removeInputVar.action?varIndex=1");
		open("control!applyModule.action");
		Function function = module("Function settings " + tag).getFunctionByName("calc");
		assertEquals(List.of("computes", Visibility.Public), List.of(function.getDescription(), function.getVisibility()));
		assertEquals(List.of("a"), function.getInputVars().stream().map(Variable::getName).toList());
		assertEquals(VariableType.NUMBER, function.getInputVars().getFirst().getType());
		Variable sum = function.getOutputVars().getFirst();
		assertEquals(List.of("sum", "the sum"), List.of(sum.getName(), sum.getDescription()));
	}

	@Test
	void statementEditorAndLibrary() throws Exception {
		designFunction("Statements");
		// The library search answers JSON whose entries must mention the searched block.
		assertTrue(json("development.function.edit.componentLibrary.ajaxControl!search.action?searchTerm=UpperCase").getJSONArray("entries")
				.toString().contains("UpperCase"));
		// The Modules package of the library lists the module being designed by its tagged name;
		// Libraries switches back to the packages used by add.
		click("Modules");
		assertTrue(page.contains(">Statements " + tag + "<"), page);
		click("Libraries");
		add("Basic Components", "comment");
		add("String", "UpperCase");
		add("Basic Components", "if");
		// Ids in the order shown: comment, UpperCase, if, since each new statement is added below
		// the one selected before it.
		List<String> ids = statements();
		assertEquals(3, ids.size(), page);
		// the new statement is selected and added below the selection
		assertTrue(page.contains("<li id=\"" + ids.get(2) + "\">* "), page);
		// A move without a parent puts the if statement on top, giving the order [if, comment,
		// UpperCase].
		open("development.function.edit.componentEditor.control!moveComponent.action?componentId=" + ids.get(2));
		assertEquals(List.of(ids.get(2), ids.get(0), ids.get(1)), statements());
		// The if is still selected from its add; multi-select adds UpperCase, making 2, and a
		// range from the if (top) to UpperCase (bottom) covers all 3 shown.
		assertEquals(2, json("development.function.edit.componentEditor.ajaxControl!multiSelectComponent.action?componentId=" + ids.get(1)).getInt("size"));
		assertEquals(3, json("development.function.edit.componentEditor.ajaxControl!rangeSelectComponent.action?componentId=" + ids.get(1)).getInt("size"));
		// a range from the first selected component to itself is that component alone
		open("development.function.edit.componentEditor.control!selectComponent.action?componentId=" + ids.get(0));
		assertEquals(1, json("development.function.edit.componentEditor.ajaxControl!rangeSelectComponent.action?componentId=" + ids.get(0)).getInt("size"));
		// a component that cannot go where it is moved stays where it was
		open("development.function.edit.componentEditor.control!moveComponent.action?componentId=" + ids.get(1) + "&parentComponentId=" + ids.get(0));
		JSONObject tree = json("development.function.edit.componentEditor.ajaxControl.action");
		assertEquals(3, tree.getJSONArray("entries").size(), tree.toString());
		// Removing the comment leaves [if, UpperCase] in that order.
		open("development.function.edit.componentEditor.control!removeComponent.action?componentId=" + ids.get(0));
		assertEquals(List.of(ids.get(2), ids.get(1)), statements());

		designFunction("Sample");
		// The sample program has five top-level statements; the third is an if with two statements
		// inside.
		click("Insert the sample program");
		open("control!applyModule.action");
		List<ExecutableObject> program = module("Sample " + tag).getFunctions().getFirst().getChildren();
		assertEquals(5, program.size());
		assertTrue(program.get(2) instanceof EvaluableIfStatement && ((EvaluableIfStatement) program.get(2)).getChildren().size() == 2);
	}

	@Test
	void treeMenus() throws Exception {
		designFunction("Menus");
		add("Basic Components", "if");
		// The if is the only statement so far.
		String condition = statements().getFirst();
		// With the if selected, the comment's "add into the selected one" link nests the comment
		// inside it; nested entries come after their parent in the page, so statements() lists it
		// second.
		click("<li>comment <a", "add into the selected one");
		String comment = statements().get(1);
		menu(comment, "Copy this component");
		// Pasting the copied comment below the if adds a third entry; collapsing the if hides its
		// nested comment from the page, leaving two ids until it is expanded again.
		menu(condition, "Paste below this component");
		assertEquals(3, statements().size(), page);
		menu(condition, "Collapse all subcomponents");
		assertEquals(2, statements().size(), page);
		menu(condition, "Expand all subcomponents");
		menu(condition, "Disable this component");
		assertTrue(line(condition).contains("(disabled)"), page);
		menu(condition, "Enable this component");
		assertFalse(line(condition).contains("(disabled)"), page);
		open("development.function.edit.componentEditor.control!selectComponent.action?componentId=" + comment);
		// Cutting the nested comment leaves the if and the pasted comment, two entries.
		click("Cut selected components");
		assertEquals(2, statements().size(), page);
		open("development.function.edit.componentEditor.control!selectComponent.action?componentId=" + condition);
		// After a paste above and a delete of the selection, two statements remain in the tree.
		click("Paste above selected components");
		click("Delete selected components");
		assertEquals(2, statements().size(), page);

		// a call that references a missing variable offers a quick fix
		add("String", "UpperCase");
		// The statement just added is the one marked selected with "* ".
		String call = find("<li id=\"([-0-9a-f]{36})\">\\* ");
		// Input 0 of UpperCase is set to reference a variable named "missing", which the function
		// does not have, so the page shows the error.
		post("development.function.edit.componentEditor.componentConfig.executableObject.control.action",
				CONFIG + ".inputVariables[0].values[0].value", "missing", CONFIG + ".inputVariables[0].values[0].reference", "true");
		assertTrue(page.contains("Variable referenced in variable"), page);
		// the menu of a statement is fetched as it is opened, with the quick fixes of its current errors
		JSONObject menu = json("development.function.edit.componentEditor.componentTree.control!fetchComponentActions.action?componentId=" + call);
		// Takes the last entry group of the fetched menu and the first entry inside it; the test
		// uses that entry as the quick fix for the current error, and running it clears the error
		// message.
		String fix = menu.getJSONArray("entries").getJSONObject(menu.getJSONArray("entries").size() - 1).getJSONArray("entries").getJSONObject(0)
				.getString("entryId");
		open("development.function.edit.componentEditor.componentTree.control!executeComponentAction.action?componentId=" + call + "&entryId=" + fix);
		assertFalse(page.contains("Variable referenced in variable"), page);
	}

	/**
	 * The values of an argument list can all be removed.
	 */
	@Test
	void varArgValuesCanAllBeRemoved() throws Exception {
		designFunction("Values");
		// Log's input 1 is the messages list; one value is posted into it, and that value is then
		// removed by index 0.
		add("System", "Log");
		String values = "development.function.edit.componentEditor.componentConfig.executableObject.control!";
		post(configAction("executableObject"), CONFIG + ".inputVariables[1].values[0].value", "note");
		post(values + "removeVarArgValue.action?id=messages&index=0");
		open("control!applyModule.action");
		ExecutableObject log = module("Values " + tag).getFunctions().getFirst().getChildren().getFirst();
		// The saved list of values is empty, not absent.
		assertEquals(List.of(), ((MultipleValueVariable) log.getInputVar("messages")).getValues());
	}

	@Test
	void statementForms() throws Exception {
		designFunction("Forms");
		post("development.function.init.control!addInputVar.action");
		// Renames the function to main and gives it one input named text, which the UpperCase call
		// below references.
		post("development.function.init.control.action", "moduleDesigner.development.function.init.name", "main",
				"moduleDesigner.development.function.init.inputVars[0].name", "text");
		click("Edit");
		add("Basic Components", "comment");
		post(configAction("commentEditor"), CONFIG + ".comment", "explained");
		add("Basic Components", "variable definition");
		post(configAction("variableDefinitionEditor"), CONFIG + ".varName", "count", CONFIG + ".type", "NUMBER", CONFIG + ".value", "3");
		add("Basic Components", "BeanShell script");
		post(configAction("scriptEditor"), CONFIG + ".script", "x = 1;");
		add("String", "UpperCase");
		// The call reads the function input text by reference and writes its result into loud.
		post(configAction("executableObject"), CONFIG + ".inputVariables[0].values[0].value", "text",
				CONFIG + ".inputVariables[0].values[0].reference", "true", CONFIG + ".outputVariables[0].values[0].value", "loud");
		add("Basic Components", "if");
		// Prefix of the fields of the first row of the first group of the if condition.
		String expression = CONFIG + ".expressions[0][0].";
		String expressions = "development.function.edit.componentEditor.componentConfig.expressionEditor.control";
		// Adds a second row to group 0; removing at index 2 then brings the group back to one row.
		post(expressions + "!addConjunction.action?orIndex=0&andIndex=0");
		// an index past the end removes the last row
		post(expressions + "!removeConjunction.action?orIndex=0&andIndex=2");
		post(configAction("expressionEditor"), expression + "firstArg", "count", expression + "secondArgValue", "true",
				expression + "selectedOperator", "de.galvimex.starface.module.core.model.expression.EqualExpression", expression + "secondArgAlt", "3");
		add("Basic Components", "fork");
		// The fork target is the function main, chosen by the id of its option.
		String target = find("<option value=\"([-0-9a-f]{36})\">main</option>");
		post(configAction("forkThreadEditor"), CONFIG + ".targetId", target);
		add("Basic Components", "register call events");
		// The form of the register call events statement also carries a targetId field.
		assertTrue(page.contains(CONFIG + ".targetId"), page);
		open("control!applyModule.action");

		// Children keep the order of the adds: comment, variable definition, script, call, if,
		// fork.
		List<ExecutableObject> statements = module("Forms " + tag).getFunctionByName("main").getChildren();
		assertEquals("explained", ((CommentStatement) statements.get(0)).getComment());
		TypedVariableDefinition count = (TypedVariableDefinition) statements.get(1);
		assertEquals(List.of("count", VariableType.NUMBER, "3"), List.of(count.getVariableName(), count.getType(), count.getDefaultValue()));
		assertEquals("x = 1;", ((PlainScriptStatement) statements.get(2)).getScript());
		FunctionCallStatement upper = (FunctionCallStatement) statements.get(3);
		assertEquals("loud", upper.getOutputVars().getFirst().getValue());
		assertTrue(upper.getInputVars().getFirst().getValueByReference());
		ExpressionWithVariables equal = (ExpressionWithVariables) ((EvaluableIfStatement) statements.get(4)).getEvaluableVariable().getExpression();
		assertEquals(List.of("count", "3"), equal.getVariables().stream().map(Variable::getValue).toList());
		assertEquals(target, ((ForkedFunctionCallStatement) statements.get(5)).getTarget().getTargetId());
	}

	/**
	 * The condition form as its page renders it: the fields of each row and the buttons of a
	 * group carry their indexes.
	 */
	@Test
	void conditionFromItsPage() throws Exception {
		designFunction("Condition");
		add("Basic Components", "variable definition");
		// submit posts the whole rendered form, so every other field keeps the value the page
		// shows.
		submit(configAction("variableDefinitionEditor"), CONFIG + ".varName", "count", CONFIG + ".type", "NUMBER", CONFIG + ".value", "6");
		add("Basic Components", "if");
		String row = CONFIG + ".expressions[0][0].";
		submit(configAction("expressionEditor"), row + "selectedOperator", "de.galvimex.starface.module.core.model.expression.EqualExpression");
		// The firstArg select takes the variable's id, not its name.
		String count = find("<option value=\"([-0-9a-f]{36})\"[^>]*>count<");
		submit(configAction("expressionEditor"), row + "firstArg", count, row + "secondArgValue", "true", row + "secondArgAlt", "6");
		// The condition text compares count with '6' after the row is filled.
		assertTrue(page.contains("if((count == '6'))"), page);
		String buttons = "development.function.edit.componentEditor.componentConfig.expressionEditor.control!";
		// Adds group 1 and then removes it, so the condition text is the same as before.
		submit(buttons + "addDisjunction.action?orIndex=0");
		submit(buttons + "removeDisjuction.action?orIndex=1");
		assertTrue(page.contains("if((count == '6'))"), page);

		// and it runs: a statement inside the condition gives the answer
		open("control!applyModule.action");
		Module module = module("Condition " + tag);
		Function function = module.getFunctions().getFirst();
		// The statement inside the if writes the output answer, so the answer is returned only if
		// count == 6 holds when the function runs.
		function.declareNewOutputVar("answer", null, VariableType.STRING, true);
		// Child 1 is the if; child 0 is the variable definition.
		TestModules.add((EvaluableIfStatement) function.getChildren().get(1),
				new VariableAssignmentStatement(function.getOutputVar("answer").getId(), "six", false));
		// An RPC entry point named f lets TestModules call the function on an installed instance,
		// here with no inputs.
		TestModules.entryPoint(module, new RpcEntryPoint(), "f", function.createReference());
		assertEquals(Map.of("answer", "six"), TestModules.call(TestModules.install(module, "condition" + tag), module, "f", Map.of()));
	}

	/**
	 * A box that is unchecked is not sent; the forms of the conversation still take it as
	 * unchecked.
	 */
	@Test
	void checkboxesCanBeUnchecked() throws Exception {
		designNew();
		String box = "moduleDesigner.settings.usePassword";
		// Sets a password through the rendered settings form, with the usePassword box checked.
		submit("settings.control.action", "moduleDesigner.settings.moduleName", "Boxes " + tag, box, "true", "moduleDesigner.settings.modulePassword", "secret");
		// Null unchecks the box, and submit then leaves it out of the post; the saved module then
		// accepts the empty password.
		submit("settings.control.action", box, null);
		click("Development");
		click("New function");
		String init = "development.function.init.control.action";
		submit(init, "moduleDesigner.development.function.init.public", "true");
		// The same is done for the function's public box, so the saved function is Private.
		submit(init, "moduleDesigner.development.function.init.public", null);
		open("control!applyModule.action");
		Module module = module("Boxes " + tag);
		assertTrue(module.checkWritePassword(""));
		assertEquals(Visibility.Private, module.getFunctions().getFirst().getVisibility());
	}

	@Test
	void gui() throws Exception {
		designNew();
		settings("Gui " + tag);
		click("GUI");
		click("New tab");
		click("New tab");
		assertTrue(page.contains(">New Tab<") && page.contains(">New Tab2<"), page);
		// Renames the selected tab to Second; the up link after Second then moves it above New
		// Tab.
		post("gui.tab.config.control!setName.action", "tabName", "Second");
		click(">Second<", "up");
		assertTrue(page.indexOf(">Second<") < page.indexOf(">New Tab<"), page);
		click("Copy");
		// Copy and Paste give Second2, which is then deleted; New Tab is selected and cut, so only
		// Second is saved.
		click("Paste");
		assertTrue(page.contains(">Second2<"), page);
		click(">Second2<", "delete");
		click(">New Tab<", "");
		click("Cut");
		assertFalse(page.contains(">New Tab<"), page);

		click(">Second<", "");
		click("Edit");
		String[] kinds = { "TextInput", "TextChoice", "TextList", "KeyValueMap", "Checkbox", "TimerSettingsInput", "DateTimeInput",
				"UploadFileInput", "UserSelection", "Headline" };
		for (String kind : kinds) {
			// Each kind is added by the add link after its "Kind:" entry in the library list.
			click(kind + ":", "add");
		}
		List<String> components = statements();
		assertEquals(kinds.length, components.size(), page);
		configure(components.get(0), "singleValueComponent", "componentName", "Greeting", "componentDefaultValue", "hello");
		// The addChoice action posts the fields and adds a choice row: the first call adds row 0,
		// the second fills row 0 with "a" and adds row 1, and the plain post fills row 1 with "b"
		// and selects it.
		configure(components.get(1), "selectionComponent!addChoice", "componentName", "Choice");
		configure(components.get(1), "selectionComponent!addChoice", "variableChoices[0]", "a");
		configure(components.get(1), "selectionComponent", "variableChoices[1]", "b", "selectedIndex", "1");
		// Lists and maps work the same way: the add action creates row 0, and the next post fills
		// it.
		configure(components.get(2), "listComponent!addElement", "componentName", "Items");
		configure(components.get(2), "listComponent", "defaultElements[0]", "one");
		configure(components.get(3), "mapComponent!addEntry", "componentName", "Pairs");
		configure(components.get(3), "mapComponent", "entries[0].key", "k", "entries[0].value", "v");
		configure(components.get(4), "checkboxComponent", "componentName", "Flag", "componentDefaultValue", "true");
		configure(components.get(5), "timerComponent", "componentName", "When", "inputForm.year", "2031", "inputForm.type", "Day");
		configure(components.get(6), "dateTimeComponent", "componentName", "Date", "inputForm.year", "2030");
		// The action here carries its own query; configure keeps
		// ".action?selectedTypeName=SHELL_SCRIPT_FILE" after "resourceComponent.control!".
		configure(components.get(7), "resourceComponent!selectType.action?selectedTypeName=SHELL_SCRIPT_FILE", "componentName", "File");
		configure(components.get(8), "accountComponent", "componentName", "User");
		configure(components.get(9), "descriptiveComponent", "componentName", "Title", "componentDescription", "about");
		// Moves the Headline to the top, and the UserSelection is then removed, so no GUI_USER
		// variable is saved.
		open("gui.tab.edit.componentEditor.control!moveComponent.action?componentId=" + components.get(9));
		assertEquals(components.get(9), statements().getFirst());
		open("gui.tab.edit.componentEditor.control!removeComponent.action?componentId=" + components.get(8));

		click("Preview");
		assertTrue(page.contains("instanceConfigForm.subForms[1].value") && page.contains("value=\"hello\""), page);
		click("Languages");
		// the second language, English, is the module's default
		String name = find("name=\"(moduleDesigner.gui.tab.languagesForm.inputGUITab.children\\[1\\].resourceKeys\\[0\\].entries\\[1\\].value)\"");
		post("gui.tab.languages.control.action", name, "Hello");
		// each text of the new components is exported under a key of its own
		Properties english = new Properties();
		// The export is a jar; every entry whose name ends in _en.properties is loaded into the
		// same Properties.
		try (JarInputStream jar = new JarInputStream(new ByteArrayInputStream(languageExport()))) {
			for (JarEntry entry = jar.getNextJarEntry(); entry != null; entry = jar.getNextJarEntry()) {
				if (entry.getName().endsWith("_en.properties")) {
					english.load(jar);
				}
			}
		}
		assertTrue(english.containsValue("Hello") && english.containsValue("Title") && english.containsValue("about"), english.toString());
		open("control!applyModule.action");

		Module module = module("Gui " + tag);
		InputGUITab tab = module.getGUITabs().getFirst();
		assertEquals(List.of("Second"), module.getGUITabs().stream().map(InputGUITab::getName).toList());
		// The first component is now named Hello, the text given for the default language; its
		// input variable keeps the GUI_ plus upper-case name from configuration, GUI_GREETING.
		assertEquals(List.of("Title", "Hello", "Choice", "Items", "Pairs", "Flag", "When", "Date", "File"),
				tab.getChildren().stream().map(c -> c.getName()).toList());
		assertEquals("hello", module.getInputVar("GUI_GREETING").getValue());
		assertEquals("b", module.getInputVar("GUI_CHOICE").getValue());
		// The list and map variables hold an id that getListResource and getMapResource take to
		// find the resource.
		assertEquals(List.of("one"), module.getListResource(module.getInputVar("GUI_ITEMS").getValue()).getValues());
		assertEquals(Map.of("k", "v"), module.getMapResource(module.getInputVar("GUI_PAIRS").getValue()).getMap());
		assertEquals(VariableType.SHELL_SCRIPT_FILE, module.getInputVar("GUI_FILE").getType());
		assertNull(module.getInputVar("GUI_USER"));
	}

	@Test
	void resources() throws Exception {
		designNew();
		settings("Resources " + tag);
		click("Resources");
		// The same temporary file is uploaded first with "first" and then through updateResource
		// with "second", so the saved resource must hold "second".
		File notes = File.createTempFile("notes", ".txt");
		Files.writeString(notes.toPath(), "first");
		page = web.upload(DESIGNER + "resources.upload.control!createNewResource.action",
				Map.of("conversationId", cid, "moduleDesigner.resources.uploadForm.uploadFile", notes), "text/plain");
		assertTrue(page.contains(">" + notes.getName() + "<"), page);
		Files.writeString(notes.toPath(), "second");
		page = web.upload(DESIGNER + "resources.upload.control!updateResource.action",
				Map.of("conversationId", cid, "moduleDesigner.resources.uploadForm.uploadFile", notes), "text/plain");
		File wav = File.createTempFile("beep", ".wav");
		// 8000 Hz, 16-bit, mono, signed, little-endian: 16000 zero bytes at 2 bytes per frame are
		// 8000 frames, one second of silence.
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), format, 8000), AudioFileFormat.Type.WAVE, wav);
		page = web.upload(DESIGNER + "resources.upload.control!createNewResource.action",
				Map.of("conversationId", cid, "moduleDesigner.resources.uploadForm.uploadFile", wav), "audio/wav");
		// A WAVE upload opens the sound resource form with its conversion choices.
		assertTrue(page.contains("moduleDesigner.resources.resource.edit.soundTypes[0].converted"), page);
		// Converting to the first sound type answers JSON whose config must have type sound and an
		// ASTERISK_SOUND flag in its first data entry.
		JSONObject converted = JSONObject.fromObject(web.post(DESIGNER + "resources.resource.edit.soundResource.control!convert.action",
				Map.of("conversationId", cid, "moduleDesigner.resources.resource.edit.soundTypes[0].converted", "true")));
		assertEquals("sound", converted.getJSONObject("config").getString("type"), converted.toString());
		assertTrue(converted.getJSONObject("config").getJSONArray("data").getJSONObject(0).getBoolean("ASTERISK_SOUND"), converted.toString());
		click(">" + notes.getName() + "<", "");
		assertTrue(page.contains("<h3>" + notes.getName() + "</h3>"), page);
		// The wav resource is deleted before applying, so only the text file is saved.
		click(">" + wav.getName() + "<", "delete");
		open("control!applyModule.action");

		List<FileResource> resources = module("Resources " + tag).getFileResources();
		assertEquals(List.of(notes.getName()), resources.stream().map(FileResource::getName).toList());
		assertEquals("second", Files.readString(resources.getFirst().getRealFile().toPath()));
		// The temporary files are deleted once the saved content has been checked.
		notes.delete();
		wav.delete();
	}

	@Test
	void timers() throws Exception {
		designNew();
		settings("Timers " + tag);
		click("Development");
		click("New function");
		// A function exists before the timers are made, and the saved timer references it.
		click("Timer");
		click("New timer");
		click("New timer");
		String e = "moduleDesigner.timer.timer.edit.";
		String second = find("timerName=([-0-9a-f]{36})\">NewTimer 2<");
		// The first save stores the timer that is open as nightly with a multiplier of 2; the
		// other timer keeps the name NewTimer.
		post("timer.timerList.control!saveTimer.action", e + "name", "nightly", e + "timerType", "module", e + "bean.year", "2031",
				e + "bean.hour", "3", e + "bean.type", "Day", e + "bean.multiplier", "2");
		// selecting the timer that is open keeps its unsaved edits
		post("timer.timerList.control!selectTimer.action?timerName=" + second, e + "name", "edited");
		assertTrue(page.contains("value=\"edited\""), page);
		// A save under NewTimer clashes with the other timer, so the edited name is not stored.
		assertTrue(post("timer.timerList.control!saveTimer.action", e + "name", "NewTimer").contains("A timer has this name already."), page);
		// Reloading the list and then removing NewTimer leaves nightly as the only timer.
		open("timer.timerList.control.action");
		open("timer.timerList.control!selectTimer.action?timerName=" + find("timerName=([-0-9a-f]{36})\">NewTimer<"));
		open("timer.timerList.control!removeTimer.action?timerName=" + find("timerName=([-0-9a-f]{36})\">NewTimer<"));
		open("control!applyModule.action");

		Module module = module("Timers " + tag);
		TimerEntryPoint timer = module.getTimerEntryPoints().getFirst();
		assertEquals(List.of("nightly"), module.getTimerEntryPoints().stream().map(TimerEntryPoint::getName).toList());
		assertEquals(module.getFunctions().getFirst().getId(), timer.getReferencedFunctionId());
		assertEquals(2, module.getTimerSettings(timer.getReferencedTimer()).getMultiplikator());
	}

	@Test
	void log() throws Exception {
		designNew();
		settings("Log " + tag);
		open("control!applyModule.action");
		ModuleRegistry registry = TestStart.registry();
		ModuleInstanceProject instance = registry.createModuleInstance(module("Log " + tag).getId(), "log " + tag);
		registry.updateModuleInstance(instance);
		((Logger) registry.getLogForInstance(instance.getObject().getId())).error("written by the test " + tag);
		click("Log");
		// The refresh posts the instance's log id and a size of 10; clearing the log removes the
		// line from the page.
		assertTrue(post("log.control!refresh.action", "moduleDesigner.log.logId", instance.getObject().getId(), "moduleDesigner.log.logSize", "10")
				.contains("written by the test " + tag), page);
		assertFalse(post("log.control!clearLog.action").contains("written by the test " + tag), page);
	}

	@Test
	void languages() throws Exception {
		designNew();
		settings("Language " + tag);
		click("GUI");
		click("New tab");
		click("Language");
		// The default language is set through an ajax call whose answer echoes it.
		assertEquals("de", json("language.ajaxControl!defaultLanguage.action?defaultLanguage=de").getString("defaultLanguage"));
		byte[] jar = languageExport();
		// A jar is a zip file, which starts with the bytes "PK".
		assertEquals("PK", new String(jar, 0, 2, StandardCharsets.ISO_8859_1));
		// Key of the new tab's name, as listed on the Language page.
		String key = find("<p>(inputguitab\\.name\\{[-0-9a-f]{36}\\}):");
		File bundle = File.createTempFile("ModuleResources_fr", ".properties");
		// A backslash before a character that has no special meaning in a properties file is
		// dropped on load, so the escaped braces read back as the plain key.
		Files.writeString(bundle.toPath(), key.replace("{", "\\{").replace("}", "\\}") + "=Onglet\n");
		// The temporary file has a random part in its name, so it is renamed to
		// ModuleResources_fr.properties before the upload; the page then lists the entry as
		// fr=Onglet.
		File named = new File(bundle.getParentFile(), "ModuleResources_fr.properties");
		bundle.renameTo(named);
		page = web.upload(DESIGNER + "language.control!importFile.action", Map.of("conversationId", cid, "moduleDesigner.languageForm.uploadForm.uploadFile", named),
				"text/plain");
		named.delete();
		assertTrue(page.contains("fr=Onglet"), page);
		open("control!applyModule.action");
		Module module = module("Language " + tag);
		assertEquals("de", module.getDefaultLocale());
		ResourceKeyEntry name = module.getGUITabs().getFirst().getResourceKeys().getFirst();
		assertTrue(name.getEntries().stream().anyMatch(entry -> "fr".equals(entry.getKey()) && "Onglet".equals(entry.getValue())), name.getEntries().toString());
	}

	/**
	 * A module made in the designer, with a function that calls a function block and an RPC entry
	 * point, saves, gets an instance and answers the call.
	 */
	@Test
	void designedModuleRuns() throws Exception {
		designNew();
		settings("Shout " + tag);
		post("settings.control!selectModuleType.action", "moduleType", "EXTENDED");
		// added while the module has no function, the entry point references none
		click("Add an RPC entry point");
		String rpc = entryPoint("RPC");
		settings("Shout " + tag, "entryPointForm.rpcEntrypoints[0].name", "shout");
		click("Development");
		click("New function");
		click("Settings");
		post("settings.control!selectEntrypointFunction.action", "selectedEntryPointId", rpc, "selectedFunctionId",
				find(NEW_FUNCTION));
		click("Development");
		String init = "moduleDesigner.development.function.init.";
		// Selects tab 1 of the function before the init form posts.
		post("development.function.control.action", "moduleDesigner.development.function.tabList.activeTabId", "1");
		post("development.function.init.control!addInputVar.action");
		post("development.function.init.control!addOutputVar.action");
		post("development.function.init.control.action", init + "inputVars[0].name", "text", init + "outputVars[0].name", "loud");
		click("Edit");
		add("String", "UpperCase");
		post(configAction("executableObject"), CONFIG + ".inputVariables[0].values[0].value", "text",
				CONFIG + ".inputVariables[0].values[0].reference", "true", CONFIG + ".outputVariables[0].values[0].value", "loud");
		assertTrue(open("control!saveModule.action").contains("is saved"), page);

		ModuleRegistry registry = TestStart.registry();
		Module module = module("Shout " + tag);
		// The error list is passed as the message, so a failure shows why the saved module is
		// erroneous.
		assertFalse(module.isErroneousDeep(), module.getErrorsDeep().toString());
		ModuleInstanceProject instance = registry.createModuleInstance(module.getId(), "shout" + tag);
		registry.activateModuleInstance(instance, true);
		// The RPC method is registered under the instance name, a dot, then the entry point name;
		// its one argument is the map of inputs, and its result is the map of outputs.
		Map<?, ?> outputs = (Map<?, ?>) RpcObjectRegistry.DEFAULT_REGISTRY.getRpcMethod("shout" + tag + ".shout")
				.invoke(new Object[] { new LinkedHashMap<>(Map.of("text", "quiet")) });
		assertEquals("QUIET", outputs.get("loud"));
	}

	// ---------------------------------------------------------------- the browser

	/**
	 * Opens a new module in the designer, as "new module" of the Module Manager's list does.
	 */
	private void designNew() throws Exception {
		// The creation page carries the new conversation's id in its links, and find reads it from
		// there.
		page = web.get(DESIGNER + "control!createNewModule.action");
		cid = find("conversationId=([-0-9a-f]{36})");
	}

	/**
	 * A new module with a function whose statement editor is open.
	 */
	private void designFunction(String name) throws Exception {
		designNew();
		settings(name + " " + tag);
		click("Development");
		click("New function");
		click("Edit");
	}

	/**
	 * The name is always the first pair; the other fields alternate name and value, each name
	 * prefixed. For example, ("X", "moduleVendor", "V") posts moduleName=X and moduleVendor=V. An
	 * odd count of fields fails on the missing value.
	 */
	private void settings(String name, String... fields) throws Exception {
		List<Object> all = new ArrayList<>(List.of("moduleDesigner.settings.moduleName", name));
		for (int i = 0; i < fields.length; i += 2) {
			all.add("moduleDesigner.settings." + fields[i]);
			all.add(fields[i + 1]);
		}
		post("settings.control.action", all.toArray());
	}

	private String open(String action) throws Exception {
		// Adds the conversation id with ? or &, depending on whether the action already has a
		// query: "a.action?x=1" becomes "a.action?x=1&conversationId=…".
		page = web.get(DESIGNER + action + (action.contains("?") ? "&" : "?") + "conversationId=" + cid);
		return page;
	}

	private String post(String action, Object... fields) throws Exception {
		// The conversation id goes first, and later fields of the same name replace earlier ones;
		// values are passed on as given.
		Map<String, Object> form = new LinkedHashMap<>();
		form.put("conversationId", cid);
		for (int i = 0; i < fields.length; i += 2) {
			form.put((String) fields[i], fields[i + 1]);
		}
		page = web.post(DESIGNER + action, form);
		return page;
	}

	/**
	 * Posts the form of the page that this action is the action of (or of one of its buttons),
	 * as a browser does: with the fields as rendered, each change applied to a field that the form
	 * has (a choice that its list offers; null unchecks a box), and no unchecked box.
	 */
	private String submit(String action, Object... changes) throws Exception {
		// The action attribute locates the form; the form runs from the last <form before it to
		// the next </form>, so a button action inside a form also finds that form.
		int at = page.indexOf("action=\"" + action + "\"");
		assertTrue(at >= 0, action + " in " + page);
		int start = page.lastIndexOf("<form", at);
		String form = page.substring(start, page.indexOf("</form>", start));
		Map<String, Object> fields = new LinkedHashMap<>();
		Map<String, List<String>> choices = new LinkedHashMap<>();
		// Only input, textarea and select tags are read; a name given twice keeps the last value.
		Matcher field = Pattern.compile("<(input|textarea|select)([^>]*)>").matcher(form);
		while (field.find()) {
			// This local tag is the text of the element's attributes and hides the field of the
			// same name.
			String kind = field.group(1), tag = field.group(2), name = attribute(tag, "name"), value = attribute(tag, "value");
			if (!kind.equals("input")) {
				// For a textarea or select, the body runs to its closing tag. A textarea's value
				// is its unescaped body, and a select's value is that of the option marked
				// selected, else the first option, else empty.
				String body = form.substring(field.end(), form.indexOf("</" + kind, field.end()));
				List<String> options = Pattern.compile("<option[^>]*>").matcher(body).results().map(MatchResult::group).toList();
				value = kind.equals("textarea") ? StringEscapeUtils.unescapeHtml4(body) : attribute(options.stream()
						.filter(option -> option.contains(" selected")).findFirst().orElse(options.isEmpty() ? "" : options.getFirst()), "value");
				if (kind.equals("select")) {
					choices.put(name, options.stream().map(option -> attribute(option, "value")).toList());
				}
			}
			// An unchecked checkbox is recorded as null and dropped before the post.
			boolean unchecked = tag.contains("type=\"checkbox\"") && !tag.contains(" checked");
			fields.put(name, unchecked ? null : value);
		}
		for (int i = 0; i < changes.length; i += 2) {
			String name = (String) changes[i];
			// Each change must name a field the form has and, for a select, a value among its
			// options; the message shows the form when it does not.
			assertTrue(fields.containsKey(name) && (!choices.containsKey(name) || choices.get(name).contains(changes[i + 1])),
					name + " = " + changes[i + 1] + " in " + form);
			fields.put(name, changes[i + 1]);
		}
		// Removes unchecked boxes and any field changed to null, as a browser leaves out unchecked
		// boxes.
		fields.values().removeIf(Objects::isNull);
		page = web.post(DESIGNER + action, fields);
		return page;
	}

	private static String attribute(String tag, String name) {
		// The name must follow whitespace, so asking for name does not match data-name. A missing
		// attribute gives "", and entities are unescaped, so &amp; becomes &.
		Matcher value = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(tag);
		return value.find() ? StringEscapeUtils.unescapeHtml4(value.group(1)) : "";
	}

	private JSONObject json(String action) throws Exception {
		// Like open, but the answer is parsed as JSON and page is left as it was.
		return web.json(DESIGNER + action + (action.contains("?") ? "&" : "?") + "conversationId=" + cid);
	}

	/**
	 * Exports the language files and downloads the jar.
	 */
	private byte[] languageExport() throws Exception {
		JSONObject export = json("language.ajaxControl!exportFile.action");
		// The export answer names the file and a key; the download path is absolute, not under
		// DESIGNER, and the file name is URL-encoded.
		return web.bytes("/download/" + URLEncoder.encode(export.getString("filename"), StandardCharsets.UTF_8) + "?key=" + export.getString("key"));
	}

	/**
	 * Follows the first link with this text.
	 */
	private String click(String caption) throws Exception {
		// With an empty near, indexOf returns 0, so the search starts at the top of the page.
		return click("", caption);
	}

	/**
	 * Follows the first link with this text after the text near; an empty caption means the
	 * link that near is the text of.
	 */
	private String click(String near, String caption) throws Exception {
		// The near text must be on the page.
		int from = page.indexOf(near);
		assertTrue(from >= 0, near + " in " + page);
		// With an empty caption, the pattern is `<a href="…"` followed directly by near, so near
		// starts with > to close the tag, and the search starts at the last anchor before near.
		// With a caption, the link text must equal it exactly, and the search starts at near.
		Matcher link = Pattern.compile(caption.isEmpty() ? "<a href=\"([^\"]*)\"" + Pattern.quote(near)
				: "<a href=\"([^\"]*)\">" + Pattern.quote(caption) + "</a>").matcher(page);
		assertTrue(link.find(caption.isEmpty() ? Math.max(0, page.lastIndexOf("<a href", from)) : from), caption + " after " + near + " in " + page);
		// Hrefs are written with &amp; in the page and are requested with plain &.
		page = web.get(DESIGNER + link.group(1).replace("&amp;", "&"));
		return page;
	}

	private String find(String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(page);
		assertTrue(matcher.find(), regex + " in " + page);
		// Group 1 of the first match; the test fails with the page shown if nothing matches.
		return matcher.group(1);
	}

	/**
	 * Adds a component of a package of the library below the selected statement.
	 */
	private void add(String pkg, String component) throws Exception {
		// The package is clicked only when its component entry is not on the page already.
		if (!page.contains("<li>" + component + " <a")) {
			click(pkg);
		}
		click("<li>" + component + " <a", "add");
	}

	/**
	 * The ids of the statements (or GUI components) in the tree, in the order shown.
	 */
	private List<String> statements() {
		// Nested entries come in document order, after their parent; collapsed children are not on
		// the page and are not listed.
		List<String> ids = new ArrayList<>();
		Matcher matcher = Pattern.compile("<li id=\"([-0-9a-f]{36})\">").matcher(page);
		while (matcher.find()) {
			ids.add(matcher.group(1));
		}
		return ids;
	}

	/**
	 * The text of a statement in the tree, before its links.
	 */
	private String line(String component) {
		// Expects the id to be on the page and a link after it.
		int start = page.indexOf("<li id=\"" + component + "\">");
		return page.substring(start, page.indexOf("<a href", start));
	}

	private void menu(String component, String entry) throws Exception {
		// Follows the link whose text is the entry, searching from the component's line on, so it
		// takes the first such link at or after that component.
		click("<li id=\"" + component + "\">", entry);
	}

	/**
	 * The id of the first entry point in a section of the settings page.
	 */
	private String entryPoint(String section) {
		Matcher matcher = Pattern.compile("name=\"selectedEntryPointId\" value=\"([-0-9a-f]{36})\"").matcher(page);
		// The search starts at the section heading. If the heading is missing, indexOf gives -1
		// and Matcher.find(int) throws IndexOutOfBoundsException.
		assertTrue(matcher.find(page.indexOf("<h3>" + section + "</h3>")), section + " in " + page);
		return matcher.group(1);
	}

	private static String configAction(String form) {
		return "development.function.edit.componentEditor.componentConfig." + form + ".control.action";
	}

	private void configure(String component, String control, String... fields) throws Exception {
		// The component is selected first, so the configuration form posted next applies to it.
		open("gui.tab.edit.componentEditor.control!selectComponent.action?componentId=" + component);
		List<Object> all = new ArrayList<>();
		for (int i = 0; i < fields.length; i += 2) {
			all.add(GUI_CONFIG + "." + fields[i]);
			all.add(fields[i + 1]);
		}
		// "x" gives ….x.control.action; "x!y" gives ….x.control!y.action; "x!y.action?q" keeps its
		// own ".action?q".
		String[] action = control.split("!");
		post("gui.tab.edit.componentEditor.componentConfig." + action[0] + ".control"
				+ (action.length == 1 ? ".action" : "!" + action[1] + (action[1].contains(".action") ? "" : ".action")), all.toArray());
	}

	/**
	 * The saved module, as the designer opens it.
	 */
	private static Module module(String name) throws Exception {
		// Finds the module by its exact name, then returns the copy the registry hands out for
		// editing, taken by its id.
		Module module = TestStart.registry().getModules().stream().filter(m -> name.equals(m.getName())).findFirst().orElse(null);
		assertNotNull(module, name);
		return TestStart.registry().getModule4Edit(module.getId()).getModule();
	}
}
