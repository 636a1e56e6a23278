/*
 * Contract for a module instance's logger, implemented by FileLogger and handed out by
 * LogComponent.
 */
package de.galvimex.starface.module.core.runtime.log;

import java.io.File;

import org.apache.logging.log4j.Level;

public interface ILogger {

	String getLogText(int lines);
	Level getLogLevel();
	void setLogLevel(Level newLevel);
	File exportLogs();
	void close();
	void clear();


}
