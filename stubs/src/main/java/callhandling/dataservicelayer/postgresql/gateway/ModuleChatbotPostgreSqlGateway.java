// Stand-in for the PBX core: reads and removes the chatbot entries of module instances (table modulechatbot).
package callhandling.dataservicelayer.postgresql.gateway;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import callhandling.dataservicelayer.postgresql.PbxDatabase;

/**
 * The column "module" holds the id of the module instance.
 */
public class ModuleChatbotPostgreSqlGateway {

    public boolean moduleIsChatbot(String moduleInstanceId) {
        try (Connection con = PbxDatabase.getConnection();
             PreparedStatement stmt = con.prepareStatement("SELECT 1 FROM modulechatbot WHERE module = ?")) {
            stmt.setString(1, moduleInstanceId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Reading chatbot of module instance " + moduleInstanceId + " failed", e);
        }
    }

    public void removeModuleChatbot(String moduleInstanceId) {
        try (Connection con = PbxDatabase.getConnection();
             PreparedStatement stmt = con.prepareStatement("DELETE FROM modulechatbot WHERE module = ?")) {
            stmt.setString(1, moduleInstanceId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Removing chatbot of module instance " + moduleInstanceId + " failed", e);
        }
    }
}
