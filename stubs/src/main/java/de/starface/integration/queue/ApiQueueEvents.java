// Stand-in for the PBX core: the client API's view of the queues, read from the PBX database.
package de.starface.integration.queue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import callhandling.dataservicelayer.postgresql.PbxDatabase;
import de.starface.integration.uci.java.v30.types.QueueSetting;

public class ApiQueueEvents {

    private static final Logger log = LogManager.getLogger(ApiQueueEvents.class);

    /**
     * @return the settings of the queues that the account is an agent (group member) of, by queue
     *         id; empty when the query fails
     */
    public List<QueueSetting> getAgentsQueueSettings(int accountId) {
        List<QueueSetting> settings = new ArrayList<>();
        String sql = "SELECT q.accountid FROM queue q JOIN account2parent a2p ON a2p.parentid = q.accountid WHERE a2p.accountid = ? ORDER BY q.id";
        try (Connection con = PbxDatabase.getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, accountId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    settings.add(new QueueSetting(rs.getInt(1)));
                }
            }
        } catch (SQLException e) {
            log.error("Reading the queues of account " + accountId + " failed", e);
        }
        return settings;
    }
}
