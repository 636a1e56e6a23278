/*
 * Holds one configuration problem: a property name and an error message, both starting as empty
 * strings, plus optional extra message strings. Configurable.setValues returns these as a list.
 */
package de.galvimex.starface.module.manager.instanceConfig.config;

/**
 * Speichert die aufgetretenen Problem.
 */
public class ConfigurationProblem {
    private String _propertyName = "";
    private String _errorMessage = "";
    /**
     * Stays null until setMoreMessage is called; the varargs setter stores the array it receives.
     */
    private String[] _moreMessage;

    public String[] getMoreMessage() {
	return _moreMessage;
    }

    public void setMoreMessage(String... moreMessage) {
	_moreMessage = moreMessage;
    }

    public String getErrorMessage() {
	return _errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
	_errorMessage = errorMessage;
    }

    public String getPropertyName() {
	return _propertyName;
    }

    public void setPropertyName(String propertyName) {
	_propertyName = propertyName;
    }
}
