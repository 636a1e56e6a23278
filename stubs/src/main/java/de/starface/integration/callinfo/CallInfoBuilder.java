// Stand-in for the PBX core: builds the client API's view of a fax list row.
package de.starface.integration.callinfo;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CallInfoBuilder {

    /**
     * Reads the current row of a query on "cdrfax".
     */
    public static CallInfo fromDbResultSet(ResultSet rs, CallParticipant.Type calledParticipantType) throws SQLException {
        return new CallInfo(rs.getInt("faxname"), calledParticipantType);
    }
}
