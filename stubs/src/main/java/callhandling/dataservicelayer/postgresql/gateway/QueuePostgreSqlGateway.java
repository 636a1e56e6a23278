// Stand-in for the PBX core: counts and removes the queues of group accounts (table queue).
package callhandling.dataservicelayer.postgresql.gateway;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import callhandling.dataservicelayer.postgresql.PbxDatabase;

public class QueuePostgreSqlGateway {

    public int countAllQueues() {
        try (Connection con = PbxDatabase.getConnection();
             PreparedStatement stmt = con.prepareStatement("SELECT count(*) FROM queue");
             ResultSet rs = stmt.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Counting queues failed", e);
        }
    }

    /**
     * Runs on the caller's connection, inside the caller's transaction.
     */
    public void deleteQueueByAccountIdImpl(Integer accountId, Connection con) throws SQLException {
        try (PreparedStatement stmt = con.prepareStatement("DELETE FROM queue WHERE accountid = ?")) {
            stmt.setInt(1, accountId);
            stmt.executeUpdate();
        }
    }
}
