/*
 * Holds the display state of one module instance's log: the instance id, the number of lines, the
 * level and the last fetched text. init loads the level and line count for the instance from the
 * registry and then calls update, which fetches the text again. getLog looks the logger up on each
 * call and does not keep it.
 */
package de.galvimex.starface.module.manager.instanceConfig.log;

import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.runtime.log.ILogger;

import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.Level;

public class InstanceLogForm {
	
	private ModuleRegistry registry;
	private String instanceId;
	private int logSize = 100;
	private Level logLevel = Level.INFO;
	private String logText = "";
	
	public InstanceLogForm() {
		registry = StarfaceComponentProvider.getInstance().fetch( ModuleRegistry.class );
	}
	
	public void init( final String id ) {
		// Defaults are restored first, so an unknown id does not keep the settings of the instance
		// shown before.
		logSize = 100;
		logLevel = Level.INFO;
		logText = "";
		this.instanceId = id;
		ModuleInstance instance = registry.getInstance( id );
		if (instance != null) {
			logLevel = instance.getLogLevel();
			logSize = instance.getLogLinesToShow();
		}
		update();
	}
	
	protected void update() {
		ILogger log = registry.getLogForInstance( instanceId );
		// When no logger exists for the id, the previously fetched text is kept.
		if (log != null) {
			logText = log.getLogText( logSize );
		}
	}
	
	protected ILogger getLog() {
		return registry.getLogForInstance( instanceId );
	}
	
	public void setLogLevelName( final String levelName ) {
		this.logLevel = Level.toLevel( levelName );
	}
	
	public String getLogLevelName() {
		return this.logLevel.toString();
	}
	
	public Level getLogLevel() {
		return this.logLevel;
	}
	
	public int getLogSize() {
		return logSize;
	}
	public void setLogSize( int logSize ) {
		this.logSize = logSize;
	}
	public String getLogText() {
		// Escaping happens on read, so the stored text stays raw.
		return StringEscapeUtils.escapeHtml4( logText );
	}
	
	public List<Level> getAvailableLevel(){
		return registry.getAvailableLogLevels();
	}
}
