/*
 * Runs the module library page of the admin module manager. The session-scoped ModuleListForm is
 * injected and outjected around each request. execute rebuilds that form's list from the module
 * registry. The actions that change modules finish through template, which sends the refreshed
 * list in a response header. The remaining actions answer with a JSON object. The form's map of
 * unlocked modules decides whether download and clone may run, and enterPassword and lockModule
 * change that map.
 */
package de.galvimex.starface.module.manager.moduleList;

import de.galvimex.commons.util.StringUtil;
import de.galvimex.starface.config.IPropertyFilter;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ModuleException;
import de.galvimex.starface.module.core.model.errors.BasicError;
import de.galvimex.starface.module.core.runtime.licensing.ModuleLicenser;
import de.galvimex.starface.module.manager.AbstractDownloadControl;
import de.galvimex.starface.servlets.DownloadServlet;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.Out;
import de.galvimex.struts2.interceptors.ScopeType;

import java.io.File;
import java.time.Duration;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionMessage;
import org.apache.struts2.ServletActionContext;

public class Control extends AbstractDownloadControl
{
	/**
	 * Reads the moduleId field when it is called, not when it is created, so callers must set
	 * moduleId first; cloneModule does this for each id before it calls getEntry.
	 */
	private IPropertyFilter<ModuleWrapper> moduleIdFilter = new IPropertyFilter<ModuleWrapper>()
	{
		@Override
		public boolean access(ModuleWrapper entry)
		{
			return StringUtils.equals(entry.getModuleId(), moduleId);
		}
	};

	private static final Logger log = LogManager.getLogger(Control.class);

	private ModuleListForm	moduleListForm;
	private String			moduleId;

	/**
	 * Fills moduleId from the request; availableLicenses, errors, downloadModule, enterPassword
	 * and lockModule use it as their target.
	 */
	public void setModuleId(String moduleId)
	{
		this.moduleId = moduleId;
	}

	@Out(scope = ScopeType.SESSION)
	public ModuleListForm getModuleManager()
	{
		return moduleListForm;
	}

	/**
	 * With create set, the interceptor supplies a new form when the session has none yet, so one
	 * form and its unlock state last across requests.
	 */
	@In(scope = ScopeType.SESSION, create = true)
	public void setModuleManager(ModuleListForm form)
	{
		moduleListForm = form;
	}

	@Override
	public String execute()
	{
		// Clears the search, then reloads every module from the registry, keeping unlock state
		// held in the form.
		if (moduleListForm != null) {
			super.resetSearch(moduleListForm);
			moduleListForm.init(moduleRegistry, getLocale());
		}
		return SUCCESS;
	}

	public String template()
	{
		// Rebuilds the list first, so the header shows the state after any delete or clone and
		// carries every action error saved during this request.
		execute();
		ServletActionContext.getResponse().addHeader("data", moduleListForm.toJSONObject("errors", JSONArray.fromObject(getActionErrors())).toString());
		return "template";
	}

	public String availableLicenses()
	{
		JSONObject jsonObject = new JSONObject();
		// Asks the licenser how many instances of this module may exist and returns that number as
		// "licenses".
		int licenses = componentProvider().fetch(ModuleLicenser.class).getNumberOfAllowedInstances(moduleId);
		jsonObject.put("licenses", licenses);

		setJSONproperty(jsonObject);

		return "JSON";
	}

	public String deleteModule()
	{
		// The loop variable hides the moduleId field, so the filter and the other actions are not
		// affected. A failed removal is saved as an action error and the loop goes on with the
		// next id.
		for (String moduleId : moduleListForm.getRequestValues()) {
			if (moduleId != null) {
				Module module = moduleRegistry.getModule(moduleId);
				if (module != null) {
					if (log.isTraceEnabled()) {
						log.trace("Trying to delete module " + module.getName());
					}
					try {
						moduleRegistry.removeModule(module);
					} catch (ModuleException e) {
						saveError("moduleManager.moduleList", new ActionMessage("module.manager.moduleList.error.delete", module.getName()));
						// The stack trace is logged only when debug logging is on; otherwise only
						// the module name is logged.
						if (log.isDebugEnabled()) {
							log.warn("Failed to delete Module: " + module.getName(), e);
						}
						else {
							log.warn("Failed to delete Module: " + module.getName());
						}
					}
				}
				else {
					log.error("Module for id " + moduleId + " not found.");
				}
			}
		}

		return template();
	}

	public String errors()
	{
		JSONObject jsonObject = new JSONObject();
		JSONArray errors = new JSONArray();

		jsonObject.put("id", moduleId);

		if (moduleId != null) {
			// Searches the form's entries, not the registry, so a module that the form filters out
			// gets an empty "errors" array.
			ModuleWrapper module = moduleListForm.getEntry(moduleIdFilter);

			if (module != null) {
				for (BasicError entry : module.getWarnings()) {
					JSONObject json = new JSONObject();
					// A warning with no level is sent with a null level instead of failing.
					json.put("level", entry.getLevel() != null ? entry.getLevel().name() : null);
					json.put("text", entry.getText());
					errors.add(json);
				}
			}
		}
		jsonObject.put("errors", errors);

		setJSONproperty(jsonObject);
		return "JSON";
	}

	public String downloadModule()
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", moduleId);

		// Only a module in the form's unlocked map may be exported; otherwise the response holds
		// just the id and the error.
		if (!moduleListForm.isModuleUnlocked(moduleId)) {
			saveError("moduleManager.moduleList", new ActionMessage("module.manager.moduleList.error.download"));
		}
		else {
			Module module = moduleRegistry.getModule(moduleId);
			if (module != null) {
				if (log.isTraceEnabled()) {
					log.trace("Downloading module " + module.getName());
				}
				File targetFile = null;
				try {
					// For a module at version 3 the name ends in "_v3.sfm"; the first part is the
					// module name made ASCII-compliant.
					String filename = StringUtil.makeAsciiCompliant(module.getName()) + "_v" + module.getVersion() + ".sfm";
					targetFile = File.createTempFile("starface", null);
					moduleRegistry.exportModule(moduleId, targetFile);

					// The client downloads the temp file through DownloadServlet using the
					// returned key, which is registered for one hour.
					String key = DownloadServlet.registerFileForDownload(targetFile, Duration.ofHours(1), true, true, null);
					jsonObject.put("key", key);
					jsonObject.put("filename", filename);
					log.debug("Prepared module " + module.getName() + " for download");
				} catch (Exception e) {
					// Removes a temp file that was already created, so a failed export does not
					// leave it behind.
					if (targetFile != null) {
						targetFile.delete();
					}
					saveError("moduleManager.moduleList", new ActionMessage("module.manager.moduleList.error.download"));
					if (log.isDebugEnabled()) {
						log.warn("Failed to export Module: " + module.getName(), e);
					}
					else {
						log.warn("Failed to export Module: " + module.getName());
					}
				}
			}
			else {
				log.error("Module for id " + moduleId + " not found.");
			}
		}

		jsonObject.put("errors", JSONArray.fromObject(getActionErrors()));

		setJSONproperty(jsonObject);

		return "JSON";
	}

	public String enterPassword()
	{
		ModuleWrapper wrapper = getModuleById(moduleId);

		JSONObject json = new JSONObject();
		if (wrapper == null) {
			saveError("moduleID", new ActionMessage("jsp.module.wrong.module.id"));
		}
		else {
			// getDownloadKey carries the password typed by the user. setPassword checks it against
			// the module and sets the wrong flag, and the unlocked map is then updated to match.
			wrapper.setPassword(getDownloadKey());
			if (wrapper.isPasswordWrong()) {
				moduleListForm.setModuleLocked(wrapper);
				saveError("downloadKey", new ActionMessage("jsp.module.wrong.password"));
			}
			else {
				moduleListForm.setModuleUnlocked(wrapper);
				json.put("success", Boolean.TRUE);
			}
		}
		json.put("errors", getActionErrors());

		setJSONproperty(json);
		return "JSON";
	}

	/**
	 * Searches only the rows of the current page, so a module on another page is not found.
	 */
	private ModuleWrapper getModuleById(String moduleId)
	{
		return (ModuleWrapper) moduleListForm
				.getPagedList().getPageRows()
				.stream().filter(wrapper -> wrapper.getModuleId().equals(moduleId))
				.findFirst().orElse(null);
	}

	public String lockModule()
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", moduleId);

		for (ModuleWrapper wrapper : moduleListForm.getPagedList().getPageRows()) {
			if (wrapper.getModuleId().equals(moduleId)) {
				// setPassword("") locks a protected module again and would also set passwordWrong,
				// so passwordWrong is cleared afterwards. A module with no password stays
				// unlocked.
				wrapper.setPassword("");
				wrapper.setPasswordWrong(false);
				if (wrapper.isLocked()) {
					moduleListForm.setModuleLocked(wrapper);
				}
				else {
					moduleListForm.setModuleUnlocked(wrapper);
				}
				// "locked" is true whenever the module was found on the page, even if it has no
				// password and stays unlocked.
				jsonObject.put("locked", true);
				break;
			}
		}

		setJSONproperty(jsonObject);
		return "JSON";
	}

	public String cloneModule()
	{
		for (String id : moduleListForm.getRequestValues()) {
			// Writes the field so that moduleIdFilter matches this id in the getEntry call below.
			moduleId = id;
			if (!moduleListForm.isModuleUnlocked(moduleId)) {
				saveError("moduleManager.moduleList", new ActionMessage("module.manager.moduleList.error.clone"));
			}
			else {
				Module module = moduleRegistry.getModule(moduleId);
				ModuleWrapper wrapper = moduleListForm.getEntry(moduleIdFilter);
				if (wrapper == null) {
					saveError("moduleManager.moduleList", new ActionMessage("module.manager.moduleList.error.clone"));
				}
				else {
					// The password the user entered earlier is passed on to the registry for the
					// clone; a null result counts as a failed clone.
					String password = wrapper.getPassword();
					if (module != null) {
						if (log.isTraceEnabled()) {
							log.trace("Cloning module " + module.getName());
						}
						module = moduleRegistry.cloneModule(moduleId, password);
						if (module == null) {
							saveError("moduleManager.moduleList", new ActionMessage("module.manager.moduleList.error.clone"));
						}
					}
					else {
						log.error("Module for id " + moduleId + " not found.");
					}
				}
			}
		}

		return template();
	}
}
