// Stand-in for the PBX core: opens connections to the PBX database named in the settings.
package callhandling.dataservicelayer.postgresql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.config.ConfigComponent;

/**
 * The settings db.url, db.user and db.password name the database. The caller closes the
 * connection.
 */
public final class PbxDatabase {

    private PbxDatabase() {
    }

    public static Connection getConnection() throws SQLException {
        ConfigComponent config = StarfaceComponentProvider.getInstance().fetch(ConfigComponent.class);
        return DriverManager.getConnection(config.getSetupValueForKey("db.url", null),
                config.getSetupValueForKey("db.user", null), config.getSetupValueForKey("db.password", null));
    }
}
