// Stand-in for the PBX core: the FastAGI server through which Asterisk hands calls to the call handling.
package callhandling;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import callhandling.dataservicelayer.postgresql.PbxDatabase;
import de.starface.callhandling.cdr.CdrChannelStep;

public class FastAgiHandler {

    /**
     * The data of a call list entry as the call handling sends it to clients.
     */
    public record CdrDataInfo(long callListEntryId, CdrChannelStep channelStep) {
    }

    /**
     * The "instanceId:entryPointId" of the module services that calls can be routed to.
     */
    private volatile Set<String> moduleServices = Set.of();

    public static CdrDataInfo createCdrDataInfo(CdrChannelStep channelStep, long callListEntryId) {
        return new CdrDataInfo(callListEntryId, channelStep);
    }

    public void updateModuleServicesOnStartup(Set<String> activeModuleServices) {
        moduleServices = Set.copyOf(activeModuleServices);
    }

    /**
     * @return the primary internal number of the account, or null
     */
    public String getPrimaryNumber4Accountid(int accountId) {
        String sql = "SELECT t.extention FROM account a JOIN telephonenumber t ON a.primaryinternalnumberid = t.id WHERE a.id = ?";
        try (Connection con = PbxDatabase.getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, accountId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Reading the primary number of account " + accountId + " failed", e);
        }
    }
}
