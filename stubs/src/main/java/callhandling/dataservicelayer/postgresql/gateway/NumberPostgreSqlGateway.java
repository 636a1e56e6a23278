// Stand-in for the PBX core: the call handling's queries on the phone numbers in the PBX database.
package callhandling.dataservicelayer.postgresql.gateway;

import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import callhandling.dataservicelayer.postgresql.PbxDatabase;

/**
 * A failed query counts as "no".
 */
public class NumberPostgreSqlGateway {

    private static final Logger log = LogManager.getLogger(NumberPostgreSqlGateway.class);

    /**
     * @return whether the number is an internal number (telephonenumbertypeid 1) of this PBX
     */
    public boolean isInternalPhoneNumber(String number) {
        return exists("SELECT EXISTS (SELECT 1 FROM telephonenumber WHERE extention = ? AND telephonenumbertypeid = 1)", number);
    }

    /**
     * @return whether the number is an internal number of a remote account of the federation
     */
    public boolean isInternalPhoneNumberFromFederation(String number) {
        return exists("SELECT EXISTS (SELECT 1 FROM remote_account WHERE ? = ANY (string_to_array(internalnumber, ',')))", number);
    }

    private boolean exists(String sql, String number) {
        try {
            List<Object> values = PbxDatabase.firstColumn(sql, number);
            return !values.isEmpty() && Boolean.TRUE.equals(values.get(0));
        } catch (SQLException e) {
            log.error("Query on the phone numbers failed", e);
            return false;
        }
    }
}
