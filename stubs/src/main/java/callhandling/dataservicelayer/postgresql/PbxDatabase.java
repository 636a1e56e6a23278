// Stand-in for the PBX core: opens connections to the PBX database named in the settings.
package callhandling.dataservicelayer.postgresql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jooq.impl.DSL;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.config.ConfigComponent;

/**
 * The settings db.url, db.user and db.password name the database. The caller closes the
 * connection; the query helpers open and close their own.
 */
public final class PbxDatabase {

    private PbxDatabase() {
    }

    public static Connection getConnection() throws SQLException {
        return getConnection("db.");
    }

    /**
     * The database named by the settings keyPrefix + url, user and password (e.g. "db.kamailio.").
     */
    public static Connection getConnection(String keyPrefix) throws SQLException {
        return getConnection(StarfaceComponentProvider.getInstance().fetch(ConfigComponent.class), keyPrefix);
    }

    /**
     * The database named by these settings.
     */
    public static Connection getConnection(ConfigComponent config, String keyPrefix) throws SQLException {
        return DriverManager.getConnection(config.getSetupValueForKey(keyPrefix + "url", null),
                config.getSetupValueForKey(keyPrefix + "user", null),
                config.getSetupValueForKey(keyPrefix + "password", null));
    }

    /**
     * @return the rows of the query as objects of the type
     */
    public static <T> List<T> fetchInto(Class<T> type, String sql, Object... params) throws SQLException {
        try (Connection con = getConnection(); PreparedStatement stmt = prepare(con, sql, params)) {
            return DSL.using(con).fetch(stmt.executeQuery()).into(type);
        }
    }

    /**
     * @return the number of rows changed
     */
    public static int update(String sql, Object... params) throws SQLException {
        try (Connection con = getConnection(); PreparedStatement stmt = prepare(con, sql, params)) {
            return stmt.executeUpdate();
        }
    }

    /**
     * @return the first column of the rows
     */
    public static List<Object> firstColumn(String sql, Object... params) throws SQLException {
        List<Object> values = new ArrayList<>();
        try (Connection con = getConnection(); PreparedStatement stmt = prepare(con, sql, params); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                values.add(rs.getObject(1));
            }
        }
        return values;
    }

    private static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException {
        PreparedStatement stmt = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
        return stmt;
    }
}
