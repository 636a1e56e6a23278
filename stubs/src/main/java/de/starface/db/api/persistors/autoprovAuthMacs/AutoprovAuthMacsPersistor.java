// Stand-in for the PBX core: keeps the MAC addresses authorized for autoprovisioning (in memory).
package de.starface.db.api.persistors.autoprovAuthMacs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import de.starface.domainobjects.AuthorizedMacAddress;

/**
 * Addresses are keyed by their MAC string as given; a '*' in it is a wildcard.
 */
public class AutoprovAuthMacsPersistor {

    private static final String WILDCARD = "*";

    private final Map<String, AuthorizedMacAddress> addresses = new ConcurrentHashMap<>();

    public Optional<AuthorizedMacAddress> findByMac(String mac) {
        return Optional.ofNullable(mac).map(addresses::get);
    }

    public List<AuthorizedMacAddress> findAll() {
        return new ArrayList<>(addresses.values());
    }

    public List<AuthorizedMacAddress> findAddressesWithWildcard() {
        return addresses.values().stream().filter(address -> address.mac().contains(WILDCARD)).toList();
    }

    /**
     * @return the number of addresses that were not there before
     */
    public int insertAll(List<AuthorizedMacAddress> macAddresses) {
        return (int) macAddresses.stream().filter(address -> addresses.putIfAbsent(address.mac(), address) == null).count();
    }

    /**
     * @return 1 if the address was there, else 0
     */
    public int delete(AuthorizedMacAddress macAddress) {
        return addresses.remove(macAddress.mac()) != null ? 1 : 0;
    }

    /**
     * @return the number of addresses added plus the number removed
     */
    public synchronized int updateAll(List<AuthorizedMacAddress> macAddressesToAdd, List<AuthorizedMacAddress> macAddressesToDelete) {
        return insertAll(macAddressesToAdd) + macAddressesToDelete.stream().mapToInt(this::delete).sum();
    }
}
