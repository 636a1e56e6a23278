/*
 * Holds the editable general settings of a module for a form. init copies the name, vendor,
 * descriptions and creator version from a module, switches password use on only when a non-blank
 * password is given, and builds an EntryPointForm for the same module. Creation and change times
 * and the version are read live from the module, and the setters change only the form fields,
 * never the module. validate reports an error only when the name is missing.
 */
package de.galvimex.starface.module.designer.settings;

import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.tags.KeyValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

public class SettingsForm
{
	private String moduleName;
	private String moduleVendor;
	private String moduleDescription;
	private String moduleShortDescription;
	/**
	 * Stays empty and usePassword stays false unless init receives a non-blank password.
	 */
	private String modulePassword = "";
	private boolean usePassword;

	private Module module;
	private EntryPointForm entryPointForm;

	private String createdWithVersion;

	public String getModuleDescription()
	{
		return moduleDescription;
	}

	public String getModuleName()
	{
		return moduleName;
	}

	public String getModuleShortDescription()
	{
		return moduleShortDescription;
	}

	public String getModuleVendor()
	{
		return moduleVendor;
	}

	public Date getModuleCreateTime()
	{
		// Without a module this gives the epoch start, time 0.
		return new Date(module != null ? module.getCreateTime() : 0);
	}

	public Date getModuleLastChangeTime()
	{
		return new Date(module != null ? module.getLastChangedTime() : 0);
	}

	public long getModuleVersion()
	{
		// Reports version 1 when no module is set.
		return module != null ? module.getVersion() : 1;
	}

	/**
	 * pModule must not be null, since its getters are called at once. A blank password such as
	 * null, "" or "  " leaves any earlier password and flag unchanged.
	 */
	public void init(Module pModule, String pModulePassword)
	{
		module = pModule;
		moduleName = module.getName();
		moduleDescription = module.getDescription();
		moduleShortDescription = module.getShortDescription();
		moduleVendor = module.getVendor();

		createdWithVersion = module.getCreatedWith();
		if (StringUtils.isNotBlank(pModulePassword))
		{
			usePassword = true;
			modulePassword = pModulePassword;
		}

		// Each init replaces the previous EntryPointForm with a new one built from the module's
		// current entry points.
		entryPointForm = new EntryPointForm(module);
	}

	public void setModuleDescription(String pDescription)
	{
		moduleDescription = pDescription;
	}

	public void setModuleName(String pName)
	{
		moduleName = pName;
	}

	public void setModuleShortDescription(String pShortDescription)
	{
		moduleShortDescription = pShortDescription;
	}

	public void setModuleVendor(String pVendor)
	{
		moduleVendor = pVendor;
	}

	/**
	 * Validates the input data.
	 * 
	 * @return Error information in case a validation errors occurred.
	 */
	public ActionErrors validate()
	{
		ActionErrors errors = new ActionErrors();
		// Uses isEmpty rather than isBlank, so a name made only of spaces passes; the error is
		// filed under the name field's property key.
		if (StringUtils.isEmpty(moduleName))
		{
			errors.add("moduleDesigner.settings.moduleName", new ActionMessage("de.galvimex.starface.module.designer.settings.moduleNameRequired"));
		}
		return errors;
	}

	Module getModule()
	{
		return module;
	}

	public EntryPointForm getEntryPointForm()
	{
		return entryPointForm;
	}

	public void setEntryPointForm(EntryPointForm pEntryPointForm)
	{
		entryPointForm = pEntryPointForm;
	}

	public List<KeyValue> getModuleFunctions()
	{
		List<KeyValue> functionlist = new ArrayList<KeyValue>();
		// Requires init to have set a module, and yields one id and name pair per function in the
		// module's own order.
		for (Function f : module.getFunctions())
		{
			functionlist.add(new KeyValue(f.getId(), f.getName()));
		}
		return functionlist;
	}

	public String getCreatedWithVersion()
	{
		return createdWithVersion;
	}

	public String getModulePassword()
	{
		return modulePassword;
	}

	public void setModulePassword(String pModulePassword)
	{
		modulePassword = pModulePassword;
	}

	public boolean isUsePassword()
	{
		return usePassword;
	}

	public void setUsePassword(boolean pUsePassword)
	{
		usePassword = pUsePassword;
	}
}
