/*
 * Builds a log4j2 configuration in code for one module instance. It holds one size-triggered
 * RollingFile appender and one logger, both named by the instance id, with the logger set to the
 * level given at construction. Both getConfiguration overloads ignore what they are passed and
 * build a fresh configuration from the four fields each time. The source-based overload passes its
 * call on to the name-based one. FileLogger calls getConfiguration directly and hands the result
 * to its own LoggerContext.
 */
package de.galvimex.starface.module.core.runtime.log;

import java.net.URI;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Order;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.LoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.config.plugins.Plugin;

@Plugin(name = "CustomConfigurationFactory", category = ConfigurationFactory.CATEGORY)
@Order(50)
public class CustomConfigurationFactory extends ConfigurationFactory {

	/**
	 * Maximum copies
	 */
	private final int maxCopies;

   /**
	 * Maximum File Size
	 */
	private final String maxFileSize;

	/**
	 * Module instance unique id
	 */
	private final String instanceId;

	/**
	 * Default log level
	 */
	private final Level logLevel;

	public CustomConfigurationFactory(String instanceId, Level logLevel, String maxFileSize, int maxCopies)
	{
		this.instanceId = instanceId;
		this.logLevel = logLevel;
		this.maxFileSize = maxFileSize;
		this.maxCopies = maxCopies;
	}

	/**
	 * Supported types
	 */
	protected @Override String[] getSupportedTypes()
	{
		// The "*" wildcard makes this factory accept a configuration of any file type.
		return new String[] {"*"};
	}

	public @Override Configuration getConfiguration(LoggerContext loggerContext, ConfigurationSource source)
	{
		// The source is turned into a name only to fit the other overload, which ignores it.
		return getConfiguration(loggerContext,source.toString(), null);
	}

	/**
	 * Creates the configuration
	 */
	public @Override Configuration getConfiguration(LoggerContext loggerContext, String name, URI configLocation)
	{
		// The name and location are unused; the result depends only on the fields set in the
		// constructor.
		ConfigurationBuilder<BuiltConfiguration> builder = newConfigurationBuilder();
		return createConfiguration(builder);
	}

	private Configuration createConfiguration(ConfigurationBuilder<BuiltConfiguration> configBuilder)
	{

		AppenderComponentBuilder appenderBuilder = configBuilder.newAppender(instanceId, "RollingFile");

		appenderBuilder.addAttribute("fileName", "/var/starface/module/instances/repo/"+instanceId+"/log/log.log");
		// The %i token is the rollover index, so instance "abc" gets backups named log.log.1,
		// log.log.2 and so on beside log.log.
		appenderBuilder.addAttribute("filePattern", "/var/starface/module/instances/repo/"+instanceId+"/log/log.log.%i");

		// A rollover happens once the active file reaches maxFileSize, for example "10MB".
		ComponentBuilder<?> triggeringPolicies = configBuilder.newComponent("Policies").addComponent(configBuilder.newComponent("SizeBasedTriggeringPolicy").addAttribute("size", maxFileSize));
		appenderBuilder.addComponent(triggeringPolicies);
		LayoutComponentBuilder layoutBuilder = configBuilder.newLayout("PatternLayout")
				.addAttribute("pattern", "[%d{ISO8601}] [%-5p] [] [] %m %n");

		appenderBuilder.add(layoutBuilder);

		// With fileIndex "min" the newest backup is always .1 and older ones shift up. With
		// maxCopies 2, a third rollover drops the old .2.
		appenderBuilder.addComponent(configBuilder.newComponent("DefaultRolloverStrategy").addAttribute("fileIndex","min").addAttribute("max", maxCopies));

		configBuilder.add(appenderBuilder);
		LoggerComponentBuilder loggerBuilder = configBuilder.newLogger(instanceId);

		// The reference must use the appender's name, which is also the instance id.
		loggerBuilder.add(configBuilder.newAppenderRef(instanceId));
		// With additivity off, this logger's events go only to its own file and do not reach
		// parent loggers.
		loggerBuilder.addAttribute("additivity", false);
		loggerBuilder.addAttribute("level", logLevel);
		configBuilder.add(loggerBuilder);
		return configBuilder.build();
	}
}
