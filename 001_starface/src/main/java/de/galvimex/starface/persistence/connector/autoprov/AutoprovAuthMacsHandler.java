/*
 * Reads and writes authorized autoprovisioning MAC addresses through an injected persistor and
 * publishes an event for each MAC after any write that reports a positive row count. The lookups
 * by MAC first normalize the input with CATFormatter.formatMacPlain. isInternalMac is the only
 * method that goes to the database directly, counting matching rows in phoneconfig over a pooled
 * connection. The lifecycle hooks do nothing, and startupCondition lets the component start
 * unconditionally.
 */
package de.galvimex.starface.persistence.connector.autoprov;

import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.events.Event;
import de.starface.db.api.persistors.autoprovAuthMacs.AutoprovAuthMacsPersistor;
import de.starface.domainobjects.AuthorizedMacAddress;
import de.galvimex.starface.persistence.connector.DatabaseHandlerAbstract;
import de.galvimex.starface.util.CATFormatter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class AutoprovAuthMacsHandler extends DatabaseHandlerAbstract {

    /**
     * Injected by the component framework; every method except isInternalMac goes through it, so
     * it must be set before any of them is called.
     */
    @ComponentField
    protected AutoprovAuthMacsPersistor autoprovAuthMacsPersistor;

    @Override
    public void startComponent() throws Throwable {

    }

    @Override
    public boolean startupCondition() {
        return true;
    }

    @Override
    public void shutdownComponent() throws Throwable {

    }

    /**
     * The lookup key is normalized first, so callers may pass any MAC spelling that formatMacPlain
     * accepts.
     */
    public Optional<AuthorizedMacAddress> findByMac(String mac) {
        mac = CATFormatter.formatMacPlain(mac);
        log.debug("findByMac(): {}", mac);
        return autoprovAuthMacsPersistor.findByMac(mac);
    }

    public List<AuthorizedMacAddress> getAuthorizedMacAddressesWithWildcard() {
        return autoprovAuthMacsPersistor.findAddressesWithWildcard();
    }

    public List<AuthorizedMacAddress> getAll() {
        return autoprovAuthMacsPersistor.findAll();
    }

    /**
     * When the persistor reports at least one inserted row, an added event is published for every
     * entry in the list, not only for the rows counted. For example, 3 entries with 1 inserted
     * gives 3 events, and 0 inserted gives none.
     */
    public void insertAll(List<AuthorizedMacAddress> macAddresses) {
        int inserted = autoprovAuthMacsPersistor.insertAll(macAddresses);
        if (inserted > 0) {
            macAddresses.forEach(macAddress -> getEventService().publish(new MacAddedEvent(macAddress.mac()), log));
        }
    }

    /**
     * The removed event fires only when the persistor reports at least one deleted row, so
     * deleting an unknown MAC publishes nothing.
     */
    public void delete(AuthorizedMacAddress macAddress) {
        int deleted = autoprovAuthMacsPersistor.delete(macAddress);
        if (deleted > 0) {
            getEventService().publish(new MacRemovedEvent(macAddress.mac()), log);
        }
    }

    /**
     * A single combined count gates both event loops. If it is positive, every added event is
     * published first and then every removed event, in list order.
     */
    public void updateAll(List<AuthorizedMacAddress> macAddressesToAdd, List<AuthorizedMacAddress> macAddressesToDelete) {
        int updated = autoprovAuthMacsPersistor.updateAll(macAddressesToAdd, macAddressesToDelete);
        if (updated > 0) {
            macAddressesToAdd.forEach(macAddress -> getEventService().publish(new MacAddedEvent(macAddress.mac()), log));
            macAddressesToDelete.forEach(macAddress -> getEventService().publish(new MacRemovedEvent(macAddress.mac()), log));
        }
    }

    /**
     * Carries the MAC exactly as returned by AuthorizedMacAddress.mac(); it is not normalized
     * here.
     */
    public static class MacAddedEvent implements Event {
        public final String mac;

        public MacAddedEvent(String mac) {
            this.mac = mac;
        }

        @Override
        public String toString() {
            return "MacAddedEvent{" +
                    "mac='" + mac + '\'' +
                    '}';
        }
    }

    /**
     * Counterpart of MacAddedEvent, published after deletes and for the delete list of updateAll.
     */
    public static class MacRemovedEvent implements Event {
        public final String mac;

        public MacRemovedEvent(String mac) {
            this.mac = mac;
        }

        @Override
        public String toString() {
            return "MacRemovedEvent{" +
                    "mac='" + mac + '\'' +
                    '}';
        }
    }

    /**
     * Returns true when at least one phoneconfig row's upper-cased mac equals the normalized
     * input. A MAC that is empty after formatting returns false without touching the database.
     */
    public boolean isInternalMac(String mac) {
        mac = CATFormatter.formatMacPlain(mac);
        if (StringUtils.isEmpty(mac)) {
            return false;
        }
        boolean result = false;
        // Try-with-resources closes the statement and the connection. Per JDBC, the ResultSet is
        // closed along with its statement.
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement("SELECT COUNT(1) FROM phoneconfig WHERE upper(mac) = ?")) {
            stmt.setString(1, mac);
            ResultSet sqlResult = stmt.executeQuery();
            // COUNT yields exactly one row, so the next() check only guards the read, and any
            // count above zero means a match.
            if (sqlResult.next()) {
                int rowCount = sqlResult.getInt(1);
                if (rowCount > 0) {
                    result = true;
                }
            }
        } catch (SQLException e) {
            log.error("Exception while isInternalMac()", e);
        }
        if (log.isDebugEnabled()) {
            log.debug("Returns {}", result);
        }
        return result;
    }
}
