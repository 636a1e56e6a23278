// Stand-in for the PBX core: the setup values of the system, loaded from the properties that the start hands over.
package de.starface.core.component.config;

import java.util.Properties;

import org.jconfig.Configuration;
import org.jconfig.DefaultConfiguration;

/**
 * All getters and setters work on one jconfig configuration; a key that is not set gives the
 * default that the caller passes.
 */
public class ConfigComponent {

    private final Configuration configuration = new DefaultConfiguration("starface");

    public void load(Properties properties) {
        for (String key : properties.stringPropertyNames()) {
            configuration.setProperty(key, properties.getProperty(key));
        }
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public String getSetupValueForKey(String key, String defaultValue) {
        return configuration.getProperty(key, defaultValue);
    }

    public int getSetupValueAsInt(String key, int defaultValue) {
        return configuration.getIntProperty(key, defaultValue);
    }

    public boolean getSetupValueAsBoolean(String key, boolean defaultValue) {
        return configuration.getBooleanProperty(key, defaultValue);
    }

    /**
     * A null value removes the entry.
     */
    public void putSetupEntry(String key, String value) {
        if (value == null) {
            configuration.removeProperty(key);
        } else {
            configuration.setProperty(key, value);
        }
    }

    public void setSetupValueAsBoolean(String key, boolean value) {
        configuration.setBooleanProperty(key, value);
    }
}
