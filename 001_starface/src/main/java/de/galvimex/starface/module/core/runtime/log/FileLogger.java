/*
 * Per-instance logger that owns a private log4j2 LoggerContext configured by
 * CustomConfigurationFactory. The maximum file size and backup count come from setup values,
 * defaulting to "10MB" and 2. The constructor keeps the context's RollingFileAppender, and
 * tailing, zip export and clearing all find the log file through it. close() detaches and stops
 * that appender, then closes the whole context.
 */
package de.galvimex.starface.module.core.runtime.log;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.config.ConfigComponent;
import de.galvimex.commons.io.Tail;
import de.galvimex.commons.util.JarUtil;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.config.ConfigurationFactory;

class FileLogger extends DefaultLogger implements ILogger {

	/**
	 * The appender
	 */
	private final RollingFileAppender appender;

	/**
	 * Maximum existing log files
	 */
	private final int maxBackupIndex;

	/**
	 * Logger used to log errors
	 */
	private final Logger errorLogger = LogManager.getLogger(this.getClass());

	/**
	 * Unique context for this logger (module configuration)
	 */
	private final LoggerContext context;

	public FileLogger(String instanceId, Level logLevel)
	{

		ConfigComponent config = StarfaceComponentProvider.getInstance().fetch(ConfigComponent.class);
		String maxFileSize = config.getSetupValueForKey("modules.log.maxFileSize", "10MB");
		maxBackupIndex = config.getSetupValueAsInt("modules.log.maxBackupIndex", 2);

		// The same backup count drives both rollover and clear(), so clear() deletes exactly the
		// indexes rollover can create.
		ConfigurationFactory custom = new CustomConfigurationFactory(instanceId, logLevel, maxFileSize, maxBackupIndex);

		//Use a unique LoggerContext, so that we can remove the instance from the log4j2 configuration afterwards
		context = new LoggerContext("ModuleContext");
		// Null arguments are fine here because the factory ignores them.
		context.reconfigure(custom.getConfiguration(null, null, null));

		logger = context.getLogger(instanceId);

		Map<String, Appender> map = logger.getAppenders();
		// The lookup and cast rely on the factory naming the RollingFile appender after the
		// instance id.
		appender = (RollingFileAppender)map.get(instanceId);
	}

	public @Override Level getLogLevel()
	{
		return logger.getLevel();
	}

	public @Override void setLogLevel(Level newLevel)
	{
		logger.setLevel(newLevel);
	}

	public @Override File exportLogs()
	{

		File zipFile = null;

		try
		{
			// The parent of the active file is the instance's log directory, so the zip also holds
			// every backup in it.
			File logDir = new File(appender.getFileName()).getParentFile();

			// A missing, non-directory or empty log directory yields null, not an empty zip.
			if(logDir != null && logDir.exists() && logDir.isDirectory() && logDir.list().length > 0)
			{
				zipFile = File.createTempFile("instance-logs-", ".zip");
				JarUtil.createJar(null, logDir, zipFile);
			}

		}
		catch(Exception e)
		{
			// Any failure removes a partly written temp file and returns null.
			if(zipFile != null)
			{
				if(zipFile.exists()) zipFile.delete();
			}
			zipFile = null;
		}

		return zipFile;
	}

	public @Override void clear()
	{
		((RollingFileManager) appender.getManager()).rollover();
		
		
		// The rollover above moves the current content into log.log.1. Deleting .1 up to
		// maxBackupIndex, for example .1 and .2, then leaves only the fresh active file.
		String currentFile = appender.getFileName();
		for(int i=1; i<=maxBackupIndex; i++)
		{
			File backupFile = new File(currentFile+"."+i);
			try
			{
				if(backupFile.exists())
				{
					// A false return from delete is ignored; only a SecurityException is logged.
					backupFile.delete();
				}
			}
			catch(SecurityException se)
			{
				errorLogger.error("Cannot remove backup File: "+backupFile.getPath(), se);
			}
		}
	}

	public @Override void close()
	{
		// The appender is detached and stopped before the context closes, so no event reaches a
		// stopped appender.
		logger.removeAppender(appender);
		appender.stop();
		context.close();
	}

	public @Override String getLogText(int numberOfLines)
	{
		String ret = "";

		// On systems other than Linux this always returns an empty string.
		if(SystemUtils.IS_OS_LINUX)
		{
			File logFile = new File(appender.getFileName());
			ret = new Tail(logFile).getLinesAsString(numberOfLines);
		}

		return ret;

	}
}
