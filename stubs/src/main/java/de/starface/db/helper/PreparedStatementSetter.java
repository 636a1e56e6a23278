// Stand-in for the PBX core: binds one value of a prepared statement at a given parameter index.
package de.starface.db.helper;

import java.sql.PreparedStatement;
import java.sql.SQLException;

@FunctionalInterface
public interface PreparedStatementSetter {

    void accept(PreparedStatement statement, int index) throws SQLException;
}
