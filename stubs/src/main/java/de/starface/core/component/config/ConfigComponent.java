// Stand-in for the PBX core: the setup values of the system, loaded from the properties that the start hands over and the PBX database's table "setup".
package de.starface.core.component.config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.jconfig.Configuration;
import org.jconfig.DefaultConfiguration;

import callhandling.dataservicelayer.postgresql.PbxDatabase;

/**
 * All getters and setters work on one jconfig configuration; a key that is not set gives the
 * default that the caller passes. The entries that the code puts are kept in the table "setup" of
 * the PBX database (db.*), and load reads them back over the properties. Without db.url they are
 * kept in memory only. A failed query throws IllegalStateException.
 */
public class ConfigComponent {

    private final Configuration configuration = new DefaultConfiguration("starface");

    public void load(Properties properties) {
        for (String key : properties.stringPropertyNames()) {
            configuration.setProperty(key, properties.getProperty(key));
        }
        if (getSetupValueForKey("db.url", null) != null) {
            try (Connection con = PbxDatabase.getConnection(this, "db.");
                    PreparedStatement stmt = con.prepareStatement("SELECT key, value FROM setup");
                    ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    configuration.setProperty(rs.getString(1), rs.getString(2));
                }
            } catch (SQLException e) {
                throw new IllegalStateException("Reading the setup entries failed", e);
            }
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
        if (getSetupValueForKey("db.url", null) == null) {
            return;
        }
        String sql = value == null ? "DELETE FROM setup WHERE key = ?"
                : "INSERT INTO setup (key, value) VALUES (?, ?) ON CONFLICT (key) DO UPDATE SET value = excluded.value";
        try (Connection con = PbxDatabase.getConnection(this, "db."); PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, key);
            if (value != null) {
                stmt.setString(2, value);
            }
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Storing the setup entry " + key + " failed", e);
        }
    }

    public void setSetupValueAsBoolean(String key, boolean value) {
        putSetupEntry(key, String.valueOf(value));
    }
}
