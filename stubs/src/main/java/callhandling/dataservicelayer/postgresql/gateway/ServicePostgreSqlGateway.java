// Stand-in for the PBX core: removes the call services of a module instance (tables service, telephonenumber2service).
package callhandling.dataservicelayer.postgresql.gateway;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import callhandling.dataservicelayer.postgresql.PbxDatabase;

/**
 * The name of a module service holds "instanceId:entryPointId". Removing the services of an
 * instance also removes their number assignments, in one transaction.
 */
public class ServicePostgreSqlGateway {

    public void removeModuleService(String moduleInstanceId) {
        String namePart = moduleInstanceId + ":";
        try (Connection con = PbxDatabase.getConnection()) {
            con.setAutoCommit(false);
            try (PreparedStatement assignments = con.prepareStatement(
                    "DELETE FROM telephonenumber2service WHERE serviceid IN (SELECT id FROM service WHERE strpos(name, ?) > 0)");
                 PreparedStatement services = con.prepareStatement("DELETE FROM service WHERE strpos(name, ?) > 0")) {
                assignments.setString(1, namePart);
                assignments.executeUpdate();
                services.setString(1, namePart);
                services.executeUpdate();
                con.commit();
            } catch (SQLException e) {
                con.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Removing services of module instance " + moduleInstanceId + " failed", e);
        }
    }
}
