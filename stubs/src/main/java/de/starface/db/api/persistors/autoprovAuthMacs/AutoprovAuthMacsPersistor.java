// Stand-in for the PBX core: the MAC addresses authorized for autoprovisioning, the rows of the "autoprov_auth_macs" table of the PBX database.
package de.starface.db.api.persistors.autoprovAuthMacs;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import callhandling.dataservicelayer.postgresql.PbxDatabase;
import de.starface.domainobjects.AuthorizedMacAddress;

/**
 * Addresses are keyed by their MAC string as given; a '*' in it is a wildcard. A failed query
 * throws IllegalStateException.
 */
public class AutoprovAuthMacsPersistor {

    private static final String WILDCARD = "*";

    public Optional<AuthorizedMacAddress> findByMac(String mac) {
        return find("SELECT mac FROM autoprov_auth_macs WHERE mac = ?", mac).stream().findFirst();
    }

    public List<AuthorizedMacAddress> findAll() {
        return find("SELECT mac FROM autoprov_auth_macs");
    }

    public List<AuthorizedMacAddress> findAddressesWithWildcard() {
        return find("SELECT mac FROM autoprov_auth_macs WHERE strpos(mac, ?) > 0", WILDCARD);
    }

    /**
     * @return the number of addresses that were not there before
     */
    public int insertAll(List<AuthorizedMacAddress> macAddresses) {
        return macAddresses.stream().mapToInt(address -> update("INSERT INTO autoprov_auth_macs (mac) SELECT ? "
                + "WHERE NOT EXISTS (SELECT 1 FROM autoprov_auth_macs WHERE mac = ?)", address.mac(), address.mac())).sum();
    }

    /**
     * @return 1 if the address was there, else 0
     */
    public int delete(AuthorizedMacAddress macAddress) {
        return update("DELETE FROM autoprov_auth_macs WHERE mac = ?", macAddress.mac()) > 0 ? 1 : 0;
    }

    /**
     * @return the number of addresses added plus the number removed
     */
    public synchronized int updateAll(List<AuthorizedMacAddress> macAddressesToAdd, List<AuthorizedMacAddress> macAddressesToDelete) {
        return insertAll(macAddressesToAdd) + macAddressesToDelete.stream().mapToInt(this::delete).sum();
    }

    private static List<AuthorizedMacAddress> find(String sql, Object... params) {
        try {
            return PbxDatabase.firstColumn(sql, params).stream().map(mac -> new AuthorizedMacAddress((String) mac)).toList();
        } catch (SQLException e) {
            throw new IllegalStateException("Reading the authorized MAC addresses failed", e);
        }
    }

    private static int update(String sql, Object... params) {
        try {
            return PbxDatabase.update(sql, params);
        } catch (SQLException e) {
            throw new IllegalStateException("Changing the authorized MAC addresses failed", e);
        }
    }
}
