/*
 * Lifecycle-managed component that caches one FileLogger per module instance id. It creates each
 * logger lazily at the instance's configured level and keeps it until it is removed or the
 * component shuts down. The map exists only between startComponent and shutdownComponent, so calls
 * outside that window fail on a null map. The offered level list includes OFF only when the setup
 * flag allows disabling logs.
 */
package de.galvimex.starface.module.core.runtime.log;

import de.starface.core.component.StarfaceComponent;
import de.starface.core.component.annotation.LifeCycleManagedByMasterComponent;
import de.starface.core.component.annotation.MasterComponentField;
import de.starface.core.component.config.ConfigComponent;
import de.galvimex.starface.module.core.runtime.LoadedModuleInstance;
import de.galvimex.starface.module.core.runtime.ModuleRuntime;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;

@LifeCycleManagedByMasterComponent
public class LogComponent extends StarfaceComponent {

	@MasterComponentField
	private ModuleRuntime moduleRuntime;

	/**
	 * Map holding all active logger instances
	 */
	private Map<String, ILogger> loggers;

	/**
	 * All available log levels, that can be configured by system property
	 */
	private List<Level> availableLevels;

	/**
	 * Returns the Logger for the modulesInstance. If the logger for this modulesInstance has not been created yet, it
	 * will be created.
	 */
	public synchronized ILogger getLogger(String instanceId)
	{
		if(StringUtils.isBlank(instanceId))
		{
			// A blank id returns null without touching the map.
			return null;
		}
		ILogger ret = loggers.get(instanceId);
		// Because the method is synchronized, concurrent first calls for one id create only a
		// single logger.
		if(ret == null) ret = createLogger(instanceId);
		return ret;
	}

	private ILogger createLogger(String instanceId)
	{
		LoadedModuleInstance instance = moduleRuntime.getModuleInstance(instanceId);
		if(instance != null)
		{
			ILogger logger = new FileLogger(instanceId, instance.getObject().getLogLevel());
			loggers.put(instanceId, logger);
			return logger;
		}
		// An unknown instance caches nothing, so a later call tries again.
		return null;
	}

	public synchronized void removeAndCloseLogger(String id)
	{
		ILogger mlog = loggers.remove(id);
		// An unknown id is a no-op.
		if(mlog != null) mlog.close();
	}

	public List<Level> getAvailableLogLevels()
	{
		// The returned list comes from Arrays.asList, so it has a fixed size.
		return availableLevels;
	}

	protected synchronized void shutdownComponent() throws Throwable
	{
		// Every cached logger is closed before the map is dropped, which releases its appender and
		// context.
		for(ILogger log : loggers.values()) log.close();
		loggers.clear();
		loggers = null;
		availableLevels = null;
	}

	protected void startComponent() throws Throwable
	{
		loggers = new HashMap<String, ILogger>();

		boolean logDisablingIsActive = componentProvider.fetch(ConfigComponent.class).getSetupValueAsBoolean("modules.log.enableLogDisabling", false);
		//Lets Check if the logDisabling is active
		if(logDisablingIsActive)
		{
			// Levels run from the most restrictive to the most verbose.
			availableLevels = Arrays.asList(Level.OFF, Level.ERROR,Level.WARN,Level.INFO,Level.DEBUG,Level.TRACE);
		}
		else
		{
			availableLevels = Arrays.asList(Level.ERROR,Level.WARN,Level.INFO,Level.DEBUG,Level.TRACE);
		}
	}

	protected boolean startupCondition()
	{
		return true;
	}
}
