/*
 * Drives the module designer's settings page: it writes the form's name, description, vendor and
 * password into the module, switches the module type, and edits the module's entry points.
 * settingsForm and componentLibrary are injected from the conversation scope, and the selected*
 * fields are filled from request parameters before an action method runs. Leaving the SERVICE type
 * while instances still have number assignments takes two requests: selectModuleType parks the
 * requested type in the entry point form and shows a confirmation, and confirmedModuleTypeChange
 * later applies that parked type and removes the number relations. Most actions end in
 * validateModule("moduleDesigner.settings").
 */
package de.galvimex.starface.module.designer.settings;

import com.opensymphony.xwork2.Validateable;

import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.ModuleType;
import de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.AGIServiceEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.EntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.LifeCycleEntryPoint;
import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.starface.module.designer.development.function.edit.componentLibrary.ComponentLibraryForm;
import de.galvimex.starface.module.designer.development.function.edit.componentLibrary.PackageWrapper;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionMessage;

public class Control extends ModuleDesignerBijectionBase implements Validateable
{

	private static Logger log = LogManager.getLogger(Control.class);

	/**
	 * Injected form that both supplies the edited module values and holds the entry point sub-form
	 * used by every entry point action.
	 */
	private SettingsForm settingsForm;

	/**
	 * May be null; updateProperties only syncs the package label when it is present.
	 */
	private ComponentLibraryForm componentLibrary;

	/**
	 * Request parameters; moduleTypeStr is filled by two different setters, while
	 * selectedModuleTypeStr is a separate value read and written only through
	 * get/setSelectedModuleType.
	 */
	private String selectedEntryPointId, selectedFunctionId, moduleTypeStr, selectedModuleTypeStr, selectedEntryPointTypeId, selectedServiceScopeId;

	
	public String getSelectedModuleType()
	{
		return selectedModuleTypeStr;
	}

	public void setSelectedModuleType(String selectedModuleType)
	{
		this.selectedModuleTypeStr = selectedModuleType;
	}

	/**
	 * updateProperties runs for its side effects; its own validation result is discarded and the
	 * settings view is dispatched instead.
	 */
	public String execute()
	{
		updateProperties();

		return dispatch("moduleDesigner.settings");
	}

	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.settings", nested = true)
	public void setSettingsForm(SettingsForm settingsForm)
	{
		this.settingsForm = settingsForm;
	}

	public String updateProperties()
	{
		de.galvimex.starface.module.core.model.Module module = settingsForm.getModule();
		module.setDescription(settingsForm.getModuleDescription());
		module.setShortDescription(settingsForm.getModuleShortDescription());
		module.setVendor(settingsForm.getModuleVendor());
		module.setName(settingsForm.getModuleName());

		// keep the component library in sync
		if (componentLibrary != null)
		{
			// The library package is found by the module id, so renaming the module updates the
			// label of that same package.
			PackageWrapper wrapper = componentLibrary.getPackageById(module.getId());
			if (wrapper != null)
			{
				wrapper.setLabel(module.getName());
				wrapper.setDescription(module.getShortDescription());
			}
		}

		// The password is stored only when it differs from the designer's current one. For
		// example, usePassword true with "abc" against "" stores "abc", while a blank form value
		// is stored and also switches usePassword off.
		if(settingsForm.isUsePassword() && !settingsForm.getModulePassword().equals(getModuleDesigner().getPassword()))
		{
			getModuleDesigner().setPassword(settingsForm.getModulePassword());

			if(StringUtils.isBlank(settingsForm.getModulePassword()))
				settingsForm.setUsePassword(false);

			module.setWritePassword(settingsForm.getModulePassword());
		}
		else if(!settingsForm.isUsePassword() && StringUtils.isNotBlank(getModuleDesigner().getPassword()))
		{
			getModuleDesigner().setPassword("");
			module.setWritePassword("");
		}


		return validateModule("moduleDesigner.settings");
	}

	public String selectModuleType()
	{
		ModuleType oldModuleType = module.getModuleType();
		ModuleType moduleType    = ModuleType.valueOf(moduleTypeStr);

		if (moduleType == null)
		{
			moduleType = ModuleType.SERVICE;
		}

		if (oldModuleType != moduleType)
		{
			// Only the move away from SERVICE needs confirmation, and only while the registry
			// reports instances with number assignments; every other change is applied
			// immediately.
			if (oldModuleType == ModuleType.SERVICE && moduleRegistry.existsInstancesWithNumberAssignments(module.getId()))
			{
				// when changing from service, its necessary to validate if there are any
				// number service relations, which need to be removed.

				saveGlobalMessage(new ActionMessage("jsp.module.confirm.module_type_change"));

				// The requested type is parked in the entry point form and the module keeps its
				// old type until the change is confirmed.
				this.settingsForm.getEntryPointForm().setSelectedModuleType(moduleTypeStr);
			}
			else
			{
				changeModuleType(moduleType, oldModuleType);
			}
		}

		return "moduleDesigner.settings";
	}

	public String confirmedModuleTypeChange()
	{
		String selectedModuleType = this.settingsForm.getEntryPointForm().getSelectedModuleType();

		// The new type comes from the parked value, the old one from the module.
		changeModuleType(ModuleType.valueOf(selectedModuleType), module.getModuleType());

		// Relations are removed after the type has changed, matching the confirmation shown in
		// selectModuleType.
		moduleRegistry.removeAllNumberServiceRelations(module.getId());

		return "moduleDesigner.settings";
	}

	public String selectEntrypointType()
	{
		EntryPoint entryPoint = module.getEntryPointById(selectedEntryPointId);

		// The class comparison is exact, so only an AGIKernelEntryPoint itself, not a subclass,
		// has its call stage changed.
		if (entryPoint != null && entryPoint.getClass() == AGIKernelEntryPoint.class)
		{
			AGIKernelEntryPoint kernelEntryPoint = (AGIKernelEntryPoint) entryPoint;

			AGIKernelEntryPoint.CallStage newStage = AGIKernelEntryPoint.CallStage.valueOf(this.selectedEntryPointTypeId);

			if (newStage == null)
				newStage = AGIKernelEntryPoint.CallStage.PostTargetDetermination;

			// The stage is written only on change; either way the result is the validated settings
			// view.
			if (kernelEntryPoint.getStage() != newStage)
				kernelEntryPoint.setStage(newStage);

			return validateModule("moduleDesigner.settings");
		}

		return validateModule("moduleDesigner.settings");
	}

	public String selectEntrypointService()
	{
		EntryPoint entryPoint = module.getEntryPointById(selectedEntryPointId);

		if (entryPoint != null && entryPoint.getClass() == AGIServiceEntryPoint.class)
		{
			AGIServiceEntryPoint serviceEntryPoint = (AGIServiceEntryPoint) entryPoint;

			AGIServiceEntryPoint.ConfigScope newServiceScope = AGIServiceEntryPoint.ConfigScope.valueOf(this.selectedServiceScopeId);

			if (newServiceScope == null)
				newServiceScope = AGIServiceEntryPoint.ConfigScope.USER;

			if (serviceEntryPoint.getServiceScope() != newServiceScope)
				serviceEntryPoint.setServiceScope(newServiceScope);

			return validateModule("moduleDesigner.settings");
		}

		return validateModule("moduleDesigner.settings");
	}

	public String selectEntrypointLifeCycle()
	{
		EntryPoint entryPoint = module.getEntryPointById(selectedEntryPointId);

		if (entryPoint != null && entryPoint.getClass() == LifeCycleEntryPoint.class)
		{
			LifeCycleEntryPoint serviceEntryPoint = (LifeCycleEntryPoint) entryPoint;

			// The lifecycle stage name is read from selectedServiceScopeId, the same parameter set
			// through setSelectedServiceScope.
			LifeCycleEntryPoint.Stage newStage = LifeCycleEntryPoint.Stage.valueOf(this.selectedServiceScopeId);

			if (newStage == null)
				newStage = LifeCycleEntryPoint.Stage.getDefault();

			if (serviceEntryPoint.getStage() != newStage)
				serviceEntryPoint.setStage(newStage);

			return validateModule("moduleDesigner.settings");
		}

		return validateModule("moduleDesigner.settings");
	}

	public String selectEntrypointFunction()
	{
		EntryPoint entryPoint = module.getEntryPointById(selectedEntryPointId);
		if (entryPoint == null)
		{
			log.warn("EntryPoint with Id: " + selectedEntryPointId + " could not be found");

			return validateModule("moduleDesigner.settings");
		}

		// Nothing changes when the entry point already references the selected function id.
		if (!StringUtils.equals(entryPoint.getReferencedFunctionId(), selectedFunctionId))
		{
			// A blank id or "-1" removes the function reference.
			if (StringUtils.isBlank(selectedFunctionId) || StringUtils.equals(selectedFunctionId, "-1"))
			{
				entryPoint.setFunctionReference(null);
			}
			else
			{
				Function function = module.getFunctionById(selectedFunctionId);
				// An unknown function id leaves the old reference in place, but default target
				// settings are still re-initialised.
				if (function != null)
				{
					entryPoint.setFunctionReference(function.createReference());
				}
			}

			moduleDesignerForm.getDevelopment().getFunction().getInit().initDefaultTargetSettings(module);
		}

		return validateModule("moduleDesigner.settings");
	}

	/**
	 * Every add action below creates a default entry point through the entry point form and then
	 * revalidates; service entry points start with USER scope.
	 */
	public String addServiceEntrypoint()
	{
		settingsForm.getEntryPointForm().addDefaultServiceEntryPoint(AGIServiceEntryPoint.ConfigScope.USER);

		return validateModule("moduleDesigner.settings");
	}

	public String addLifeCycleEntrypoint()
	{
		settingsForm.getEntryPointForm().addDefaultLifeCycleEntryPoint(LifeCycleEntryPoint.Stage.getDefault());

		return validateModule("moduleDesigner.settings");
	}

	public String deleteEntryPoint()
	{
		settingsForm.getEntryPointForm().removeEntryPoint(selectedEntryPointId);

		return validateModule("moduleDesigner.settings");
	}

	public String addRpcEntrypoint()
	{
		// Rpc and kernel entry points are added with null as their argument.
		settingsForm.getEntryPointForm().addDefaultRpcEntryPoint(null);

		return validateModule("moduleDesigner.settings");
	}

	public String addKernelEntrypoint()
	{
		settingsForm.getEntryPointForm().addDefaultKernelEntryPoint(null);

		return validateModule("moduleDesigner.settings");
	}



	/**
	 * @param moduleType
	 *            the moduleType to set
	 */
	public void setModuleType(String moduleType)
	{
		// Both this setter and setSelectedEntrypointModuleType write moduleTypeStr, so whichever
		// parameter is bound last decides the type that selectModuleType reads.
		moduleTypeStr = moduleType;
	}

	public void setSelectedEntrypointModuleType(String selectedModuleType)
	{
		moduleTypeStr = selectedModuleType;
	}

	/**
	 * @param componentLibrary
	 *            the componentLibrary to set
	 */
	@In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.development.function.edit.componentLibrary", nested = true)
	public void setComponentLibrary(ComponentLibraryForm componentLibrary)
	{
		this.componentLibrary = componentLibrary;
	}

	@Override
	public void validate()
	{
		// Any errors reported by the settings form are saved for the page.
		saveErrors(this.settingsForm.validate());
	}

	/**
	 * @param selectedEntryPointId
	 *            the selectedEntryPointId to set
	 */
	public void setSelectedEntryPointId(String selectedEntryPointId)
	{
		this.selectedEntryPointId = selectedEntryPointId;
	}

	/**
	 * @param selectedFunctionId
	 *            the selectedFunctionId to set
	 */
	public void setSelectedFunctionId(String selectedFunctionId)
	{
		this.selectedFunctionId = selectedFunctionId;
	}

	/**
	 * @param selectedEntryPointType
	 *            the selectedEntryPointType to set
	 */
	public void setSelectedEntryPointType(String selectedEntryPointType)
	{
		selectedEntryPointTypeId = selectedEntryPointType;
	}

	public void setSelectedServiceScope(String selectedServiceScope)
	{
		selectedServiceScopeId = selectedServiceScope;
	}

	// ==================== private Methods ====================

	/**
	 * Change the module type of the developing module
	 * 
	 * @param newModuleType
	 * @param oldModuleType
	 */
	private void changeModuleType(ModuleType newModuleType, ModuleType oldModuleType)
	{
		// change ModuleType
		module.setModuleType(newModuleType);

		// add/remove entry point depending on the module-type
		this.settingsForm.getEntryPointForm().changeModuleType(oldModuleType, newModuleType);

		moduleDesignerForm.getDevelopment().getFunction().getInit().initDefaultTargetSettings(module);
	}
}
