/*
 * Keeps a form-side copy of a module's entry points, grouped by kind, along with the fixed option
 * lists offered for module types, kernel call stages, service scopes and life-cycle stages. The
 * constructor fills the option lists, reads each entry-point group from the module into its cache,
 * picks a main entry point and makes sure the module has a type. Each add or remove method changes
 * the module first and then rereads the affected cached list from it. changeModuleType drops the
 * entry points that belong to the old type and rebuilds, passing on the function that the previous
 * main entry point referenced.
 */
package de.galvimex.starface.module.designer.settings;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.config.ConfigComponent;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ModuleType;
import de.galvimex.starface.module.core.model.ObjectReference;
import de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint.CallStage;
import de.galvimex.starface.module.core.model.entryPoint.AGIServiceEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.AGIServiceEntryPoint.ConfigScope;
import de.galvimex.starface.module.core.model.entryPoint.EntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.LifeCycleEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.RpcEntryPoint;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EntryPointForm
{
	private static final Logger log = LogManager.getLogger(EntryPointForm.class);

	/**
	 * Stays null when the constructor receives null; in that case no option list, cache or type is
	 * set up.
	 */
	private Module module;

	/**
	 * The four option lists are filled only once, by init, and are returned to callers as the same
	 * list objects.
	 */
	private final List<ModuleType> moduleTypes = new ArrayList<ModuleType>();
	private final List<AGIKernelEntryPoint.CallStage> agiEntryPointTypes = new ArrayList<AGIKernelEntryPoint.CallStage>();
	private final List<AGIServiceEntryPoint.ConfigScope> serviceTypes = new ArrayList<>();
	private final List<LifeCycleEntryPoint.Stage> lifeCycleTypes = new ArrayList<LifeCycleEntryPoint.Stage>();

	/**
	 * Cached groups read from the module; after every change they are replaced by fresh reads, not
	 * updated in place.
	 */
	private List<AGIKernelEntryPoint> kernelEntrypoints;
	private List<AGIServiceEntryPoint> serviceEntrypoints;
	private List<LifeCycleEntryPoint> lifeCycleEntryPoints;
	private List<RpcEntryPoint> rpcEntryPoints;

	/**
	 * For AGI this is the first kernel entry point, and for SERVICE the first INSTANCE-scoped
	 * service entry point; initEntryPoints leaves it unchanged for any other type.
	 */
	private EntryPoint moduleEntryPoint;
	/**
	 * Set from the module's type name once in the constructor; the setter changes only this string
	 * and not the module.
	 */
	private String selectedModuleType;

	public EntryPointForm(Module pModule)
	{
		if (pModule != null)
		{
			module = pModule;
			// init runs before a missing type is defaulted, so for a module with no type
			// initEntryPoints matches neither branch and creates no default entry point here.
			init();

			// guarantee, that a ModuleType is set
			if (module.getModuleType() == null)
				module.setModuleType(ModuleType.SERVICE);
			selectedModuleType = module.getModuleType().getName();
		}
	}

	private void init()
	{
		// The isEmpty guards stop a repeated init from adding duplicate options.
		if (moduleTypes.isEmpty())
		{
			moduleTypes.add(ModuleType.SERVICE);
			moduleTypes.add(ModuleType.AGI);
			moduleTypes.add(ModuleType.EXTENDED);
		}

		if (agiEntryPointTypes.isEmpty())
		{
			agiEntryPointTypes.add(CallStage.PostTargetDetermination);
			agiEntryPointTypes.add(CallStage.PostTargetDeterminationIncoming);
			agiEntryPointTypes.add(CallStage.PostPhoneSelection);
			agiEntryPointTypes.add(CallStage.PostLineSelection);
			agiEntryPointTypes.add(CallStage.PreLineDial);
			agiEntryPointTypes.add(CallStage.EmergencyCall);
		}

		if (serviceTypes.isEmpty())
		{
			serviceTypes.add(ConfigScope.USER);
			serviceTypes.add(ConfigScope.GROUP);
			serviceTypes.add(ConfigScope.INSTANCE);
		}

		if (lifeCycleTypes.isEmpty())
		{
			lifeCycleTypes.add(LifeCycleEntryPoint.Stage.SystemStarted);
			lifeCycleTypes.add(LifeCycleEntryPoint.Stage.InstanceActivated);
			lifeCycleTypes.add(LifeCycleEntryPoint.Stage.InstanceDeactivated);
			lifeCycleTypes.add(LifeCycleEntryPoint.Stage.InstanceCreated);
			lifeCycleTypes.add(LifeCycleEntryPoint.Stage.InstanceChanged);
			lifeCycleTypes.add(LifeCycleEntryPoint.Stage.InstanceDeleted);
			lifeCycleTypes.add(LifeCycleEntryPoint.Stage.SystemShutdown);
		}

		// A null function id makes any default entry point created here use the module's default
		// function reference.
		initEntryPoints(null);
	}

	private void removeKernelEntryPoints()
	{
		// remove all kernel EPs from Module
		for (AGIKernelEntryPoint agiEntryPoint : kernelEntrypoints)
			module.removeEntryPoint(agiEntryPoint);
		// Rereads the list so the cache matches the module after the removals.
		kernelEntrypoints = module.getAgiKernelEntryPoints();
	}

	private void removeServiceEntrypoints()
	{
		// remove all service EPs from Module
		for (AGIServiceEntryPoint entryPoint : serviceEntrypoints)
			module.removeEntryPoint(entryPoint);
		serviceEntrypoints = module.getAgiServiceEntryPoints(EnumSet.allOf(ConfigScope.class));
	}

	private void removeLifeCycleEntrypoints()
	{
		// remove all life-cycle-entrypoints from the module
		for (LifeCycleEntryPoint ep : lifeCycleEntryPoints)
			module.removeEntryPoint(ep);
		lifeCycleEntryPoints = module.getLifeCycleEntryPoints(EnumSet.allOf(LifeCycleEntryPoint.Stage.class));
	}

	private void removeRpcEntrypoints()
	{
		// remove all rpc-entrypoints from the module
		for (RpcEntryPoint entryPoint : rpcEntryPoints)
			module.removeEntryPoint(entryPoint);
		rpcEntryPoints = module.getRpcEntryPoints();
	}

	/**
	 * Removes the given entrypoint from the module
	 */
	protected void removeEntryPoint(String pSelectedEntryPointId)
	{
		// An unknown id yields null and nothing changes; the caches are reread only when the
		// module reports that it actually removed the entry point.
		final EntryPoint entryPoint = module.getEntryPointById(pSelectedEntryPointId);
		if (entryPoint != null && module.removeEntryPoint(entryPoint))
		{
			kernelEntrypoints = module.getAgiKernelEntryPoints();
			serviceEntrypoints = module.getAgiServiceEntryPoints(EnumSet.allOf(ConfigScope.class));
			lifeCycleEntryPoints = module.getLifeCycleEntryPoints(EnumSet.allOf(LifeCycleEntryPoint.Stage.class));
			rpcEntryPoints = module.getRpcEntryPoints();
		}
	}

	/**
	 * Returns the internal list itself, so a caller that modifies it changes the offered options.
	 */
	public List<ModuleType> getModuleTypes()
	{
		return moduleTypes;
	}

	public List<AGIKernelEntryPoint> getKernelEntrypoints()
	{
		return kernelEntrypoints;
	}

	/**
	 * Replaces only the cache and leaves the module alone; the next add, remove or rebuild
	 * overwrites it with a fresh read from the module.
	 */
	public void setKernelEntrypoints(List<AGIKernelEntryPoint> pEntrypoints)
	{
		kernelEntrypoints = pEntrypoints;
	}

	public List<AGIServiceEntryPoint> getServiceEntrypoints()
	{
		return serviceEntrypoints;
	}

	public void setServiceEntrypoints(List<AGIServiceEntryPoint> pEntrypoints)
	{
		serviceEntrypoints = pEntrypoints;
	}

	/**
	 * Read live from the module, so it can differ from selectedModuleType, which is a separate
	 * string.
	 */
	public ModuleType getModuleType()
	{
		return module.getModuleType();
	}

	/**
	 * Get the list of kernel-entrytypes.
	 */
	public List<CallStage> getAgiEntryPointTypes()
	{
		return agiEntryPointTypes;
	}

	public void changeModuleType(ModuleType pOldModuleType, ModuleType pNewModuleType)
	{
		// Captured before any removal so that the rebuilt default entry point references the same
		// function. For example, when switching from AGI to SERVICE, the kernel entry points are
		// dropped and a new INSTANCE service entry point points at the old kernel entry point's
		// function.
		String referencedFunctionId = null;
		if (moduleEntryPoint != null)
		{
			referencedFunctionId = moduleEntryPoint.getReferencedFunctionId();
		}

		if (pOldModuleType == ModuleType.AGI)
		{
			removeKernelEntryPoints();
		}
		else if (pOldModuleType == ModuleType.SERVICE)
		{
			removeServiceEntrypoints();
		}
		else if (pOldModuleType == ModuleType.EXTENDED)
		{
			removeKernelEntryPoints();
			removeServiceEntrypoints();
			removeLifeCycleEntrypoints();
			removeRpcEntrypoints();
		}

		// initEntryPoints branches on the type stored on the module at this moment, so the
		// defaults it creates follow that type.
		initEntryPoints(referencedFunctionId);
	}

	private void initEntryPoints(String referencedFunctionId)
	{
		if (module == null)
		{
			return;
		}

		kernelEntrypoints = module.getAgiKernelEntryPoints();
		serviceEntrypoints = module.getAgiServiceEntryPoints(EnumSet.allOf(ConfigScope.class));
		lifeCycleEntryPoints = module.getLifeCycleEntryPoints(EnumSet.allOf(LifeCycleEntryPoint.Stage.class));
		rpcEntryPoints = module.getRpcEntryPoints();

		// Setting module entry point depending on moduletype.
		ModuleType moduleType = module.getModuleType();
		if (moduleType == ModuleType.AGI)
		{
			if (kernelEntrypoints.isEmpty())
			{
				// A default is created only when no kernel entry point exists;
				// addDefaultKernelEntryPoint sets moduleEntryPoint itself.
				addDefaultKernelEntryPoint(referencedFunctionId);
			}
			else
			{
				moduleEntryPoint = kernelEntrypoints.get(0);
			}
		}
		else if (moduleType == ModuleType.SERVICE)
		{
			// Only INSTANCE-scoped service entry points qualify as the main entry point; USER or
			// GROUP ones don't prevent a default from being created.
			List<AGIServiceEntryPoint> moduleServiceEntrypoints = module.getAgiServiceEntryPoints(EnumSet.of(AGIServiceEntryPoint.ConfigScope.INSTANCE));
			if (moduleServiceEntrypoints.isEmpty())
			{
				addDefaultServiceEntryPoint(referencedFunctionId, ConfigScope.INSTANCE);
				// addDefaultServiceEntryPoint does not set moduleEntryPoint, so the new entry is
				// found by reading the module again.
				moduleServiceEntrypoints = module.getAgiServiceEntryPoints(EnumSet.of(AGIServiceEntryPoint.ConfigScope.INSTANCE));
				if (!moduleServiceEntrypoints.isEmpty())
					moduleEntryPoint = moduleServiceEntrypoints.get(0);
				else
					log.warn("Default created SERVICE-Entrypoint 'INSTANCE' could not be found");
			}
			else
			{
				moduleEntryPoint = moduleServiceEntrypoints.get(0);
			}
		}
	}

	private ObjectReference createInitialFunctionReference(String referencedFunctionId)
	{
		// A non-empty id that matches no function gives a null reference, not the default; a null
		// or empty id falls back to the module's default reference.
		if (StringUtils.isNotEmpty(referencedFunctionId))
		{
			Function function = module.getFunctionById(referencedFunctionId);
			return function != null ? function.createReference() : null;
		}
		return module.getDefaultFunctionReference();
	}

	public EntryPoint getModuleEntryPoint()
	{
		return moduleEntryPoint;
	}

	/**
	 * This method creates the default RpcEntrypoint
	 */
	public void addDefaultRpcEntryPoint(String referencedFunctionId)
	{
		RpcEntryPoint rpcEntryPoint = new RpcEntryPoint();
		rpcEntryPoint.setFunctionReference(createInitialFunctionReference(referencedFunctionId));
		// Unlike the kernel default, this leaves moduleEntryPoint untouched.
		module.addEntryPoint(rpcEntryPoint);
		rpcEntryPoints = module.getRpcEntryPoints();
	}

	/**
	 * This method creates the default AgiKernelEntrypoint
	 */
	public void addDefaultKernelEntryPoint(String referencedFunctionId)
	{
		AGIKernelEntryPoint kernelEP = new AGIKernelEntryPoint();
		// Always uses PostTargetDetermination, the first entry of agiEntryPointTypes.
		kernelEP.setStage(CallStage.PostTargetDetermination);
		kernelEP.setFunctionReference(createInitialFunctionReference(referencedFunctionId));
		moduleEntryPoint = kernelEP;
		module.addEntryPoint(kernelEP);
		kernelEntrypoints = module.getAgiKernelEntryPoints();
	}

	/**
	 * This method creates the default AgiServiceEntrypoint
	 */
	public void addDefaultServiceEntryPoint(ConfigScope configScope)
	{
		addDefaultServiceEntryPoint(null, configScope);
	}

	/**
	 * This method creates the default AgiServiceEntrypoint
	 */
	public void addDefaultServiceEntryPoint(String referencedFunctionId, ConfigScope configScope)
	{
		if (configScope == null)
			configScope = ConfigScope.USER;

		AGIServiceEntryPoint serviceEP = new AGIServiceEntryPoint();
		serviceEP.setServiceScope(configScope);
		serviceEP.setFunctionReference(createInitialFunctionReference(referencedFunctionId));
		module.addEntryPoint(serviceEP);
		// Rereads only the GROUP, USER and INSTANCE scopes, whereas the other reloads of this
		// cache ask for all ConfigScope values.
		serviceEntrypoints = module.getAgiServiceEntryPoints(EnumSet.of(AGIServiceEntryPoint.ConfigScope.GROUP,
				AGIServiceEntryPoint.ConfigScope.USER, AGIServiceEntryPoint.ConfigScope.INSTANCE));
	}

	/**
	 * Create a life-cycle-entrypoint with the given stage (or the default stage) and add it to the module
	 */
	public void addDefaultLifeCycleEntryPoint(LifeCycleEntryPoint.Stage stage)
	{
		addDefaultLifeCycleEntryPoint(null, stage);
	}

	/**
	 * Create a life-cycle-entrypoint with the stage and add it to the module
	 */
	public void addDefaultLifeCycleEntryPoint(String referencedFunctionId, LifeCycleEntryPoint.Stage stage)
	{
		if (stage == null)
			stage = LifeCycleEntryPoint.Stage.getDefault();
		final LifeCycleEntryPoint lifeCycleEntryPoint = new LifeCycleEntryPoint();
		lifeCycleEntryPoint.setStage(stage);
		lifeCycleEntryPoint.setFunctionReference(createInitialFunctionReference(referencedFunctionId));
		module.addEntryPoint(lifeCycleEntryPoint);
		lifeCycleEntryPoints = module.getLifeCycleEntryPoints(EnumSet.allOf(LifeCycleEntryPoint.Stage.class));
	}

	/**
	 * Returns whether rpc-entrypoints are shown.
	 */
	public boolean isShowRpcEntrypoints()
	{
		// Looked up on every call; when the setup value is absent the result is true.
		final ConfigComponent config = StarfaceComponentProvider.getInstance().fetch(ConfigComponent.class);
		return config.getSetupValueAsBoolean("modules.showRpcEntrypoints", true);
	}

	public List<AGIServiceEntryPoint.ConfigScope> getServiceTypes()
	{
		return serviceTypes;
	}

	public List<LifeCycleEntryPoint.Stage> getLifeCycleTypes()
	{
		return lifeCycleTypes;
	}

	/**
	 * Get all life-cycle entry-points
	 */
	public List<LifeCycleEntryPoint> getLifeCycleEntryPoints()
	{
		return lifeCycleEntryPoints;
	}

	/**
	 * Set all life-cycle entry-points
	 */
	public void setLifeCycleEntryPoints(List<LifeCycleEntryPoint> lifeCycleEntryPoints)
	{
		this.lifeCycleEntryPoints = lifeCycleEntryPoints;
	}

	/**
	 * Get all rpc-entrypoints of a module
	 */
	public List<RpcEntryPoint> getRpcEntrypoints()
	{
		return rpcEntryPoints;
	}

	/**
	 * Set all rpc-entrypoints of a module
	 */
	public void setRpcEntrypoints(List<RpcEntryPoint> rpcEntryPoints)
	{
		this.rpcEntryPoints = rpcEntryPoints;
	}

	public String getSelectedModuleType()
	{
		return selectedModuleType;
	}

	public void setSelectedModuleType(String selectedModuleType)
	{
		this.selectedModuleType = selectedModuleType;
	}
}
