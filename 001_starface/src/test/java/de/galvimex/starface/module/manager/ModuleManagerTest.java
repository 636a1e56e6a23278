/*
 * Runs the Module Manager's pages through a WebApp client and checks the outcome both in the
 * returned HTML or JSON and in the registry from TestStart. Each test builds its modules with
 * ManagerModules, keeps their names unique with a random tag, and leaves them to
 * TestModules.removeAll after the test. The configuration tests share one client session:
 * configure opens an instance and a tab, and later posts to CONFIG act on that open form. The
 * module tab's sub-form index i matches the i-th field that ManagerModules adds, so the GUI_
 * variables can be read back after a save.
 */
package de.galvimex.starface.module.manager;

import static de.galvimex.starface.module.manager.ManagerModules.instance;
import static de.galvimex.starface.module.manager.ManagerModules.module;
import static de.galvimex.starface.module.manager.ManagerModules.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.TestStart;
import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.TestModules;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.ModuleType;
import de.galvimex.starface.module.core.model.TimerInterval;
import de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint.CallStage;
import de.galvimex.starface.module.core.model.entryPoint.EntryPointInfo;
import de.galvimex.starface.module.core.model.resource.TimerSettingsResource;
import de.galvimex.starface.module.core.runtime.licensing.ModuleLicenser;
import de.galvimex.starface.persistence.Pbx;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL.TelephoneNumberType;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.starface.core.component.StarfaceComponentProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.sf.json.JSONObject;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the Module Manager, over HTTP against the web application as a browser uses it.
 */
class ModuleManagerTest {

	/**
	 * The module list page; searches, sorting and paging are posted here and the list comes back
	 * as HTML.
	 */
	private static final String LIST = "moduleList.control.action";
	/**
	 * The instance configuration form; the nextAction parameter picks apply, save or a row edit,
	 * and the activeTabId parameter picks the tab.
	 */
	private static final String CONFIG = "instanceConfig.control.action";

	/**
	 * The first 8 characters of a random UUID, for example "3f2a9c1e", put into every module and
	 * instance name so the search term and the contains checks match only this test's objects and
	 * not leftovers from other runs.
	 */
	private final String tag = UUID.randomUUID().toString().substring(0, 8);
	/**
	 * JUnit makes a new test instance for each test method by default, so each test gets its own
	 * client and its own session state.
	 */
	private final WebApp web;

	/**
	 * The client is built in the constructor, so a failure to build it fails the test before any
	 * module is saved.
	 */
	ModuleManagerTest() throws Exception {
		web = new WebApp();
	}

	/**
	 * Removes every module tracked through ManagerModules.save or TestModules.track, even when the
	 * test failed halfway through.
	 */
	@AfterEach
	void removeModules() throws Exception {
		TestModules.removeAll();
	}

	/**
	 * Search, sort, paging, warnings, licence count, export of a password-protected module, clone
	 * and delete on the module list.
	 */
	@Test
	void moduleLibrary() throws Exception {
		ModuleRegistry registry = TestStart.registry();
		Module alpha = save(module("Alpha " + tag, ""));
		Module zeta = save(module("Zeta " + tag, "secret"));

		assertTrue(web.get(LIST).contains("moduleManager.searchTerm"));
		String page = web.post(LIST, Map.of("moduleManager.searchTerm", tag, "moduleManager.tableOrder.column", "moduleName",
				"moduleManager.tableOrder.ascending", "false"));
		// The sort is by name with ascending=false, so Zeta must come before Alpha in the page
		// text; indexOf returns -1 for a missing name, and the >= 0 check keeps that from passing
		// as "earlier".
		assertTrue(page.contains("Alpha " + tag) && page.indexOf("Zeta " + tag) >= 0 && page.indexOf("Zeta " + tag) < page.indexOf("Alpha " + tag), page);
		// Both tagged modules match the search, so a page size of 1 gives two pages, and page 2
		// holds only Alpha.
		page = web.post(LIST, Map.of("moduleManager.searchTerm", tag, "moduleManager.pagedList.pageSize", "1", "moduleManager.pagedList.page", "2"));
		assertTrue(page.contains("Alpha " + tag) && !page.contains("Zeta " + tag) && page.contains("Page 2 of 2"), page);
		// Puts the page size back to 20; the list state seems to stay in the session, and later
		// list posts would otherwise show one row per page.
		web.post(LIST, Map.of("moduleManager.searchTerm", tag, "moduleManager.pagedList.pageSize", "20"));

		JSONObject warnings = web.json("moduleList.control!errors.action?moduleId=" + alpha.getId());
		// The page reports one entry per error that getErrorsDeep finds on the saved module.
		assertEquals(registry.getModule(alpha.getId()).getErrorsDeep().size(), warnings.getJSONArray("errors").size());
		assertEquals(StarfaceComponentProvider.getInstance().fetch(ModuleLicenser.class).getNumberOfAllowedInstances(alpha.getId()),
				web.json("moduleList.control!availableLicenses.action?moduleId=" + alpha.getId()).getInt("licenses"));

		// a protected module is exported only while unlocked
		String download = "moduleList.control!downloadModule.action?moduleId=" + zeta.getId();
		// Zeta was saved with the write password "secret", so it is not downloaded while it is
		// locked.
		assertFalse(web.json(download).getJSONArray("errors").isEmpty());
		// A wrong key gives an answer with no success field at all, not one with success set to
		// false.
		assertFalse(web.json("moduleList.control!enterPassword.action?moduleId=" + zeta.getId() + "&downloadKey=wrong").has("success"));
		assertTrue(web.json("moduleList.control!enterPassword.action?moduleId=" + zeta.getId() + "&downloadKey=secret").getBoolean("success"));
		JSONObject file = web.json(download);
		// The file name is the module name with its space turned into an underscore, then _v and
		// the version, for example Zeta_3f2a9c1e_v1.sfm if the version is 1.
		assertEquals("Zeta_" + tag + "_v" + zeta.getVersion() + ".sfm", file.getString("filename"));
		File sfm = File.createTempFile("download", ".sfm");
		// The JSON gives only a name and a key; the file itself is fetched from /download/ and
		// written to a temporary file so the registry can load it.
		Files.write(sfm.toPath(), web.bytes("/download/" + file.getString("filename") + "?key=" + file.getString("key")));
		// Loading the downloaded file gives back the same module id, which shows the export holds
		// the module itself.
		assertEquals(zeta.getId(), registry.loadModule(sfm).getId());
		sfm.delete();
		assertTrue(web.json("moduleList.control!lockModule.action?moduleId=" + zeta.getId()).getBoolean("locked"));
		// After lockModule the download is refused again, so the unlock does not last past the
		// lock.
		assertFalse(web.json(download).getJSONArray("errors").isEmpty());

		web.post("moduleList.control!cloneModule.action", Map.of("moduleManager.requestValues", alpha.getId()));
		// The clone keeps the vendor, which ManagerModules makes unique to the name, so the module
		// with Alpha's vendor but another id is the copy.
		Module copy = registry.getModules().stream().filter(m -> alpha.getVendor().equals(m.getVendor()) && !m.getId().equals(alpha.getId()))
				.findFirst().orElseThrow();
		// The copy is tracked before the delete is tried, so it is still removed after the test if
		// the delete fails.
		TestModules.track(copy.getId());
		// The search term is sent again so the page returned after the delete still lists Alpha.
		page = web.post("moduleList.control!deleteModule.action", Map.of("moduleManager.searchTerm", tag, "moduleManager.requestValues", List.of(copy.getId())));
		assertNull(registry.getModule(copy.getId()));
		assertTrue(page.contains("Alpha " + tag));
	}

	@Test
	void importModuleFileOrLicenceKey() throws Exception {
		ModuleRegistry registry = TestStart.registry();
		Module module = save(module("Import " + tag, ""));
		File sfm = File.createTempFile("import", ".sfm");
		registry.exportModule(module.getId(), sfm);
		registry.removeModule(registry.getModule(module.getId()));

		assertTrue(web.get("moduleList.importModule.control.action").contains("uploadFile"));
		String page = web.upload("moduleList.importModule.control!doUpload.action", Map.of("uploadFile", sfm), "application/octet-stream");
		assertTrue(page.contains("The module is installed."), page);
		// The name is read by the old id, which shows the import kept the id from the file.
		assertEquals("Import " + tag, registry.getModule(module.getId()).getName());
		sfm.delete();

		// The key "1234-5678" is expected to be turned down with a message on the page.
		page = web.post("moduleList.importModule.control!license.action", Map.of("licenseKey", "1234-5678"));
		assertTrue(page.contains("The licence key was refused."), page);
	}

	/**
	 * The instance list shows only the instances of the module named in the request; "third"
	 * belongs to another module and must not appear.
	 */
	@Test
	void instanceList() throws Exception {
		ModuleRegistry registry = TestStart.registry();
		Module module = save(module("Instances " + tag, ""));
		String first = instance(module, "first " + tag);
		String second = instance(module, "second " + tag);
		instance(save(module("Other " + tag, "")), "third " + tag);

		String page = web.get("instanceList.control.action?instanceManager.moduleId=" + module.getId());
		assertTrue(page.contains("first " + tag) && page.contains("second " + tag) && !page.contains("third " + tag), page);

		// The starting state is read first, because the toggle flips it and the test does not
		// assume which way it starts.
		boolean disabled = registry.getInstance(first).getDisabled();
		JSONObject toggled = web.json("instanceList.control!toggleInstance.action?instanceManager.requestValues=" + first)
				.getJSONArray("entries").getJSONObject(0);
		assertEquals(!disabled, toggled.getBoolean("disabled"), toggled.toString());
		// The flip is checked in the JSON answer and also in the registry, so it is saved and not
		// only shown.
		assertEquals(!disabled, registry.getInstance(first).getDisabled());
		assertEquals(first, web.json("instanceList.control!errors.action?instanceId=" + first).getString("id"));

		// nothing checked: the page sends only its hidden field, and the selection of the toggle is not deleted
		web.post("instanceList.control!deleteInstance.action", Map.of("__multiselect_instanceManager.requestValues", ""));
		// The earlier toggle sent first as the selection; since that instance is still there, an
		// empty selection deletes nothing.
		assertNotNull(registry.getInstance(first));
		page = web.post("instanceList.control!deleteInstance.action", Map.of("instanceManager.requestValues", second));
		assertNull(registry.getInstance(second));
		assertTrue(page.contains("first " + tag) && !page.contains("second " + tag));
	}

	@Test
	void instanceConfiguration() throws Exception {
		Module module = save(module("Config " + tag, ""));
		// newInstanceAction is given the module id in its instanceId parameter and opens an empty
		// form whose general tab holds the name field.
		String page = web.get("instanceConfig.control!newInstanceAction.action?instanceId=" + module.getId());
		assertTrue(page.contains("instanceConfigForm.subForms[0].name"), page);
		// the name is required: the page stays on the general tab and names the field
		page = web.post(CONFIG, Map.of("instanceConfigForm.tabList.activeTabId", "4"));
		assertTrue(page.contains("The name must not be empty.") && page.contains("id=\"instanceConfigForm.subForms[0].name.error\""), page);

		String name = "configured " + tag;
		String subForms = "instanceConfigForm.subForms";
		page = web.post(CONFIG, Map.of(subForms + "[0].name", name, "instanceConfigForm.tabList.activeTabId", "4"));
		// Once the name is set, the switch to tab 4 works and the page shows the fields up to
		// sub-form 8, the password.
		assertTrue(page.contains(subForms + "[8].value"), page);
		// list and map rows
		web.post(CONFIG + "?nextAction=addListEntry&rowIndex=1", Map.of(subForms + "[0].value", "hello"));
		// A second add, with elements[0] set to "one", gives the list a second row.
		web.post(CONFIG + "?nextAction=addListEntry&rowIndex=1", Map.of(subForms + "[1].elements[0]", "one"));
		// Removing row 0 while posting elements[1] = "two" leaves only "two", which is the
		// List.of("two") checked below.
		web.post(CONFIG + "?nextAction=removeListEntry&rowIndex=1&choiceIndex=0", Map.of(subForms + "[1].elements[1]", "two"));
		// Adds the first key/value row to the map, field 2, so that elements[0].key exists when it
		// is posted next.
		page = web.post(CONFIG + "?nextAction=addListEntry&rowIndex=2", Map.of());
		assertTrue(page.contains(subForms + "[2].elements[0].key"), page);
		File upload = File.createTempFile("greeting", ".txt");
		Files.writeString(upload.toPath(), "hello file");
		// Only the hidden __checkbox_ marker is sent for field 5 and not the box itself, so the
		// box counts as unchecked and GUI_CHECK is expected as "false"; selectedIndex 1 picks "b"
		// from the choices a, b.
		web.upload(CONFIG, Map.ofEntries(Map.entry(subForms + "[2].elements[0].key", "k"), Map.entry(subForms + "[2].elements[0].value", "v"),
				Map.entry(subForms + "[3].uploadFile", upload), Map.entry(subForms + "[4].bean.year", "2031"), Map.entry(subForms + "[4].bean.month", "4"),
				Map.entry(subForms + "[4].bean.day", "15"), Map.entry(subForms + "[4].bean.hour", "8"), Map.entry(subForms + "[4].bean.minute", "30"),
				Map.entry(subForms + "[4].bean.type", "Day"), Map.entry(subForms + "[4].bean.multiplier", "2"), Map.entry("__checkbox_" + subForms + "[5].value", "true"),
				Map.entry(subForms + "[6].selectedIndex", "1"), Map.entry(subForms + "[7].bean.year", "2030"), Map.entry(subForms + "[8].value", "pw"),
				Map.entry("nextAction", "applyAction")), "text/plain");
		upload.delete();
		// The save posts the text value "hello" once more together with the save action.
		page = web.post(CONFIG, Map.of("nextAction", "saveAction", subForms + "[0].value", "hello"));
		assertTrue(page.contains(name), page);

		ModuleInstance instance = TestStart.registry().getInstalledInstances().stream().filter(i -> i.getName().equals(name)).findFirst().orElseThrow();
		assertEquals("hello", instance.getInputVarValue("GUI_TEXT"));
		assertEquals(List.of("two"), instance.getListResource(instance.getInputVarValue("GUI_LIST")).getValues());
		assertEquals(Map.of("k", "v"), instance.getMapResource(instance.getInputVarValue("GUI_MAP")).getMap());
		assertEquals("hello file", Files.readString(instance.getFileResource(instance.getInputVarValue("GUI_FILE")).getRealFile().toPath()));
		TimerSettingsResource timer = instance.getTimerSettings(instance.getInputVarValue("GUI_TIMER"));
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(timer.getStartTime());
		// Calendar.MONTH counts from 0, so the posted month "4" is compared as the raw value 4,
		// the same number that was sent.
		assertArrayEquals(new int[] { 2031, 4, 15, 8, 30 }, new int[] { start.get(Calendar.YEAR), start.get(Calendar.MONTH),
				start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE) });
		assertEquals(TimerInterval.Day, timer.getPeriod());
		assertEquals(2, timer.getMultiplikator());
		assertEquals("false", instance.getInputVarValue("GUI_CHECK"));
		assertEquals("b", instance.getInputVarValue("GUI_CHOICE"));
		// GUI_WHEN holds the date as milliseconds in a string, so it is parsed before its year is
		// checked.
		start.setTimeInMillis(Long.parseLong(instance.getInputVarValue("GUI_WHEN")));
		assertEquals(2030, start.get(Calendar.YEAR));
		assertEquals("pw", instance.getInputVarValue("GUI_SECRET"));
	}

	/**
	 * A save on a module's tab leaves the next configuration of the session on the tab "General".
	 */
	@Test
	void nextConfigurationStartsOnGeneralTab() throws Exception {
		Module module = save(module("Tabs " + tag, ""));
		// Tab "4" is the module's own field tab; the save happens while that tab is open.
		configure(instance(module, "tabs " + tag), "4");
		web.post(CONFIG, Map.of("nextAction", "saveAction"));
		String page = web.get("instanceConfig.control!newInstanceAction.action?instanceId=" + module.getId());
		assertTrue(page.contains("instanceConfigForm.subForms[0].name"), page);
	}

	@Test
	void applyOnModuleTabKeepsGeneralSettings() throws Exception {
		String id = instance(save(module("Apply " + tag, "")), "apply " + tag);
		configure(id, "4");
		String page = web.post(CONFIG, Map.of("nextAction", "applyAction"));
		// After apply the page still links the log of this instance id, so apply on the module tab
		// keeps the instance's general data.
		assertTrue(page.contains("fetchLog.action?instanceId=" + id + "\""), page);
	}

	@Test
	void emptyUploadIsReported() throws Exception {
		configure(instance(save(module("Upload " + tag, "")), "upload " + tag), "4");
		File empty = File.createTempFile("empty", ".txt");
		// A zero-byte file is posted for the file field, sub-form 3, and must be reported as no
		// upload.
		String page = web.upload(CONFIG, Map.of("instanceConfigForm.subForms[3].uploadFile", empty, "nextAction", "applyAction"), "text/plain");
		empty.delete();
		assertTrue(page.contains("subForms[3].uploadFile.error\">No file was uploaded."), page);
	}

	@Test
	void closeAfterApplyOfMapHasNothingUnsaved() throws Exception {
		String name = "close " + tag;
		configure(instance(save(module("Close " + tag, "")), name), "4");
		// The map row is added first so the apply below has elements[0] to fill.
		web.post(CONFIG + "?nextAction=addListEntry&rowIndex=2", Map.of());
		web.post(CONFIG, Map.of("instanceConfigForm.subForms[2].elements[0].key", "k", "instanceConfigForm.subForms[2].elements[0].value", "v",
				"nextAction", "applyAction"));
		String page = web.get("instanceConfig.control!checkUnsaved.action");
		assertTrue(page.contains(name) && !page.contains("unsaved changes"), page);
	}

	@Test
	void internalNumbersAreOffered() throws Exception {
		// A random six-digit extension from 600000 to 699999, to avoid clashing with numbers left
		// by other runs.
		String extension = String.valueOf(600000 + new Random().nextInt(100000));
		PhoneNumberBeanLite number = Pbx.number(extension, TelephoneNumberType.INTERNAL);
		assertTrue(phoneNumbers().contains(number.getId() + ": " + extension + ";"), web.response.body());
	}

	/**
	 * A named number of each type leaves the available list once added.
	 */
	@Test
	void addedNumberLeavesAvailable() throws Exception {
		String extension = String.valueOf(700000 + new Random().nextInt(100000));
		PhoneNumberBeanLite number = Pbx.externalNumber(extension, Pbx.line("Line " + tag));
		PhoneNumberBeanLite internal = Pbx.number(extension, TelephoneNumberType.INTERNAL);
		// Both new numbers get the same name, "Sales", and both must still be listed and then
		// removed from the available list.
		Pbx.sql("UPDATE telephonenumber SET name = ? WHERE id IN (?, ?)", "Sales", number.getId(), internal.getId());
		// The available list is shown as "id: number;", and the external number carries the +49 30
		// prefix, for example "42: +49 30 712345;".
		String available = number.getId() + ": +49 30 " + extension + ";", availableInternal = internal.getId() + ": " + extension + ";";
		String page = phoneNumbers();
		assertTrue(page.contains(available) && page.contains(availableInternal), page);
		// Both ids are sent together, separated by a comma, in one add request.
		page = web.post("instanceConfig.control!addPhoneNumber.action", Map.of("numbers", number.getId() + "," + internal.getId()));
		assertTrue(page.contains("+49 30 " + extension) && !page.contains(available) && !page.contains(availableInternal), page);
	}

	/**
	 * Opens the configuration of the instance and the tab.
	 */
	private String configure(String instanceId, String tab) throws Exception {
		// initAction opens the instance in the session; the post then only switches the tab of
		// that open form.
		web.get("instanceConfig.control!initAction.action?instanceId=" + instanceId);
		return web.post(CONFIG, Map.of("instanceConfigForm.tabList.activeTabId", tab));
	}

	/**
	 * The tab "Phone numbers" of a new instance of a service module.
	 */
	private String phoneNumbers() throws Exception {
		Module module = module("Service " + tag, "");
		// Only a service module gets the phone number tab, which this page opens as tab "2".
		module.setModuleType(ModuleType.SERVICE);
		return configure(instance(save(module), "service " + tag), "2");
	}

	@Test
	void instanceLog() throws Exception {
		Module module = save(module("Log " + tag, ""));
		String id = instance(module, "log " + tag);
		// The configuration is opened first because the log actions below take no instance id and
		// work on the open instance.
		web.get("instanceConfig.control!initAction.action?instanceId=" + id);
		((Logger) TestStart.registry().getLogForInstance(id)).error("written by the test " + tag);

		String page = web.get("instanceConfig.log.control!fetchLog.action?instanceId=" + id);
		assertTrue(page.contains("written by the test " + tag), page);
		// Setting a log size of 5 and level DEBUG still shows the written line, and the size is
		// echoed as a form value.
		page = web.post("instanceConfig.log.control.action", Map.of("instanceLogForm.logSize", "5", "instanceLogForm.logLevelName", "DEBUG"));
		assertTrue(page.contains("value=\"5\"") && page.contains("written by the test " + tag), page);

		JSONObject download = web.json("instanceConfig.log.control!download.action");
		byte[] zip = web.bytes("/download/" + download.getString("fileName") + "?key=" + download.getString("key"));
		// A ZIP file starts with the bytes "PK"; ISO_8859_1 turns each byte into one char, so the
		// first two bytes are compared exactly.
		assertEquals("PK", new String(zip, 0, 2, StandardCharsets.ISO_8859_1));

		page = web.post("instanceConfig.log.control!purge.action", Map.of());
		assertFalse(page.contains("written by the test " + tag), page);
		// the level and size take effect with the saved configuration
		web.post(CONFIG, Map.of("nextAction", "saveAction"));
		ModuleInstance instance = TestStart.registry().getInstance(id);
		// Level and size reach the instance only after the save, as the check before it notes.
		assertEquals(Level.DEBUG, instance.getLogLevel());
		assertEquals(5, instance.getLogLinesToShow());
	}

	@Test
	void callStagePriorities() throws Exception {
		Module module = save(module("Stages " + tag, ""));
		String a = instance(module, "a " + tag);
		String b = instance(module, "b " + tag);
		// The instances start in the order they were made, a then b.
		assertEquals(List.of(a, b), order(a, b));

		String page = web.get("extendedSettings.control!initialize.action");
		assertTrue(page.contains("a " + tag) && page.contains("b " + tag), page);
		JSONObject sorted = web.json("extendedSettings.control!sortPriorities.action?callStage=PostTargetDetermination&values=" + b + "," + a);
		assertTrue(sorted.getBoolean("succes"), sorted.toString());
		web.post("extendedSettings.control!savePriorities.action", Map.of());
		assertEquals(List.of(b, a), order(a, b));
		// ids that the stage does not list are passed over
		web.get("extendedSettings.control!initialize.action");
		// Fifty unknown ids come before a and b; the save must skip them and still store a before
		// b.
		web.json("extendedSettings.control!sortPriorities.action?callStage=PostTargetDetermination&values=" + "unknown,".repeat(50) + a + "," + b);
		web.post("extendedSettings.control!savePriorities.action", Map.of());
		assertEquals(List.of(a, b), order(a, b));
	}

	/**
	 * Keeps the registry's order of entry points for the stage but drops every instance not passed
	 * in, so other modules' instances do not change the list being compared.
	 */
	private static List<String> order(String... instances) throws Exception {
		List<String> ids = List.of(instances);
		return TestStart.registry().getCallProcessingEntryPoints(CallStage.PostTargetDetermination).stream().map(EntryPointInfo::getInstanceId)
				.filter(ids::contains).toList();
	}
}
