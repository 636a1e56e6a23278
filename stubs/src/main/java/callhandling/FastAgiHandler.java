// Stand-in for the PBX core: the FastAGI server through which Asterisk hands calls to the call handling.
package callhandling;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import callhandling.dataservicelayer.postgresql.PbxDatabase;
import de.starface.callhandling.cdr.CdrChannelStep;

public class FastAgiHandler {

    /**
     * The data of a call list entry as the call handling sends it to clients.
     */
    public record CdrDataInfo(long callListEntryId, CdrChannelStep channelStep) {
    }

    private final AtomicInteger faxSequence = new AtomicInteger();

    public static CdrDataInfo createCdrDataInfo(CdrChannelStep channelStep, long callListEntryId) {
        return new CdrDataInfo(callListEntryId, channelStep);
    }

    /**
     * Gives each module service that calls can be routed to its row in the table service, named
     * "instanceId:entryPointId", where it has none yet.
     */
    public void updateModuleServicesOnStartup(Set<String> activeModuleServices) {
        try (Connection con = PbxDatabase.getConnection();
             PreparedStatement stmt = con.prepareStatement("INSERT INTO service (name) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM service WHERE name = ?)")) {
            for (String service : activeModuleServices) {
                stmt.setString(1, service);
                stmt.setString(2, service);
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Registering the module services failed", e);
        }
    }

    /**
     * @return the primary internal number of the account, or null
     */
    public String getPrimaryNumber4Accountid(int accountId) {
        List<Object> number = query("SELECT t.extention FROM account a JOIN telephonenumber t ON a.primaryinternalnumberid = t.id WHERE a.id = ?",
                accountId);
        return number.isEmpty() ? null : (String) number.get(0);
    }

    /**
     * @return the next fax id, counting from 1
     */
    public int getIdFromFaxSeq() {
        return faxSequence.incrementAndGet();
    }

    /**
     * @return the extension of the external number of this PBX that the number, fully qualified
     *         ("+49301234" or "0049301234"), is; else the number as it is
     */
    public String getSystemNumber4IncomingNumber(String number) {
        List<Object> extension = query("SELECT tn.extention FROM telephonenumber tn JOIN numberblocks nb ON tn.numberblockid = nb.id "
                + "WHERE ? IN ('+' || nb.countrycode || nb.localareacode || tn.extention, nb.exitcode || nb.countrycode || nb.localareacode || tn.extention)",
                number);
        return extension.isEmpty() ? number : (String) extension.get(0);
    }

    /**
     * @return the id of the phone number with the extension, or -1
     */
    public int getTelephonenumberIdForExtension(String extension) {
        List<Object> id = query("SELECT id FROM telephonenumber WHERE extention = ? ORDER BY id LIMIT 1", extension);
        return id.isEmpty() ? -1 : (Integer) id.get(0);
    }

    /**
     * @return the name of the account's primary phone, e.g. "SIP/4711", or null
     */
    public String getPrimaryTelephone4Account(int accountId) {
        List<Object> phone = query("SELECT t.telephone FROM account a JOIN telephone t ON a.primarytelephoneid = t.id WHERE a.id = ?",
                accountId);
        return phone.isEmpty() ? null : (String) phone.get(0);
    }

    /**
     * @return the account ids of the group's members in their order; activeOnly keeps those logged
     *         on in the group, excludeDND drops those with do-not-disturb on
     */
    public List<Integer> getAgents4GroupId(int groupAccountId, boolean activeOnly, boolean excludeDND) {
        String sql = "SELECT a2p.accountid FROM account2parent a2p JOIN account a ON a.id = a2p.accountid WHERE a2p.parentid = ?"
                + (activeOnly ? " AND a2p.loggedon" : "") + (excludeDND ? " AND NOT COALESCE(a.dnd, false)" : "")
                + " ORDER BY a2p.position, a2p.accountid";
        return new ArrayList<>(query(sql, groupAccountId).stream().map(Integer.class::cast).toList());
    }

    /**
     * @return the ids of the phones that the account's numbers are assigned to
     */
    public List<Integer> getPhoneIDs4Account(int accountId) {
        return query("SELECT DISTINCT telephoneid FROM telephonenumber2telephone WHERE useraccountid = ? ORDER BY telephoneid", accountId)
                .stream().map(Integer.class::cast).toList();
    }

    /**
     * @return the first column of the rows
     */
    private static List<Object> query(String sql, Object parameter) {
        try {
            return PbxDatabase.firstColumn(sql, parameter);
        } catch (SQLException e) {
            throw new IllegalStateException("Query on the phone numbers failed", e);
        }
    }
}
