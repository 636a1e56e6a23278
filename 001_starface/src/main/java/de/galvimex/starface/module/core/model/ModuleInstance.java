package de.galvimex.starface.module.core.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.logging.log4j.Level;

/**
 * Each module instance represents an individual configuration of a (that) module. Multiple instances of a module
 * can exist with different configurations.
 * 
 */
@XmlRootElement
public class ModuleInstance extends ExecutableObject implements Cloneable {
	
	private static final long serialVersionUID = 1L;
	/** the default name of the file in which the module instance is stored (zip file) */
	public static final String DEFAULT_FILENAME = "instance-config.xml";

	/** the module reference to specify the module that this instance belongs to */
	private ObjectReference moduleReference;
	/** whether the module instance is editable or not (specified in module descriptor) */
	private boolean editable = true;
	
	/** the log level for script execution messages for the current module instance */
	private Level logLevel = Level.ERROR;
	/** the number of lines displayed for the log of the current module instance */
	private int logLinesToShow = 100;
	
	/**
	 * Creates an empty module instance.
	 * 
	 */
	public ModuleInstance() {
		// empty constructor for serialization
	}
	
	/**
	 * Creates a module instance for the given module.
	 * 
	 * @param modulReference
	 *            the module
	 * @param name
	 *            the instance name
	 */
	public ModuleInstance(ObjectReference modulReference, String name) {
		this.moduleReference = modulReference;
		setName(name);
	}
	
	/**
	 * Returns the module id of this instance.
	 * 
	 * @return the module id
	 */
	public String getModuleId() {
		if (moduleReference == null) {
			return "";
		}
		return moduleReference.getTargetId();
	}
	
	/**
	 * Returns the module name of this instance.
	 * 
	 * @return the module name
	 */
	public String getModuleName() {
		if (moduleReference == null) {
			return "";
		}
		return moduleReference.getTargetName();
	}
	
	@Override
	public ModuleInstance clone() {
		return SerializationUtils.clone(this);
	}
	
	@Override
	public String getGUIString() {
		return getName();
	}
	
	public ObjectReference getModuleReference() {
		return moduleReference;
	}
	
	public void setModuleReference(ObjectReference modulReference) {
		this.moduleReference = modulReference;
	}
	
	@Override
	public String toString() {
		return getName() + " (" + (moduleReference != null ? moduleReference.getTargetName() : "") + ")";
	}
	
	/**
	 * GETTER : Checks if the module instance can be edited (set in the module descriptor by the module administrator).
	 * 
	 * @return True if the module instance can be edited, else false.
	 */
	public boolean getEditable() {
		return editable;
	}
	
	/**
	 * SETTER : Sets if the instance can be edited (set in the module descriptor by the module administrator).
	 * 
	 * @param editable Sets the editable flag must be true or false.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	
	/**
	 * GETTER : Returns the log level for output of logging for all script executions i.e. of the module instance.
	 * 
	 * @return The minimal log level for this module instance.
	 */
	@XmlTransient
	public Level getLogLevel() {
		return logLevel;
	}
	
	/**
	 * SETTER : Sets the log level for output of logging for all script executions i.e. of the module instance.
	 * 
	 * @param logLelvel
	 */
	public void setLogLevel(Level logLelvel) {
		this.logLevel = logLelvel;
	}
	
	@XmlElement(name = "logLevel")
	private String getLogLevelJaxB() {
		return logLevel.toString();
	}
	
	private void setLogLevelJaxB(String logLelvel) {
		this.logLevel = Level.toLevel(logLelvel);
	}
	
	/**
	 * GETTER : Returns the log's max nr of lines to show.
	 * 
	 * @return The logs nr of lines to show.
	 */
	public int getLogLinesToShow() {
		return logLinesToShow;
	}
	
	/**
	 * SETTER : Sets the Logs max nr of lines to show.
	 * 
	 * @param logLinesToShow
	 */
	public void setLogLinesToShow(int logLinesToShow) {
		this.logLinesToShow = logLinesToShow;
	}
}
