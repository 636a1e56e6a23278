// Stand-in for the PBX core: the system's dialing codes, read from the "wireconfig" table of the PBX database.
package de.starface.core.asterisk.config;

import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import callhandling.dataservicelayer.postgresql.PbxDatabase;

/**
 * Reads the values on each call, so they are never stale. A missing row, or a failed query,
 * gives null.
 */
public class StarfaceSettingsCache {

    private static final Logger log = LogManager.getLogger(StarfaceSettingsCache.class);

    /**
     * @return e.g. "00"
     */
    public String getExitCode() {
        return getWireConfig("ExitCode");
    }

    /**
     * @return the country code without prefix, e.g. "49"
     */
    public String getCountryAreaCode() {
        return getWireConfig("CountryAreaCode");
    }

    /**
     * @return the local area code without trunk code, e.g. "30"
     */
    public String getLocalAreaCode() {
        return getWireConfig("LocaleAreaCode");
    }

    /**
     * @return the prefix for outgoing calls, 0 to 9, or -1 if none is set
     */
    public int getAMT() {
        String prefix = getWireConfig("prefix");
        try {
            return prefix == null ? -1 : Integer.parseInt(prefix.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String getWireConfig(String key) {
        try {
            List<Object> values = PbxDatabase.firstColumn("SELECT value FROM wireconfig WHERE key = ?", key);
            return values.isEmpty() ? null : (String) values.get(0);
        } catch (SQLException e) {
            log.error("Reading wireconfig " + key + " failed", e);
            return null;
        }
    }
}
