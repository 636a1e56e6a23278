/*
 * A chained event that maps account ids to sets of PermissionSetting. The map is built once in the
 * constructor and is then read-only.
 */
package de.galvimex.starface.persistence.connector.events;

import de.starface.events.ChainedEvent;
import de.galvimex.starface.persistence.databean.core.PermissionSetting;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.HashSetValuedHashMap;
import org.apache.commons.collections4.multimap.UnmodifiableMultiValuedMap;

public class PermissionSettingChangedEvent extends ChainedEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UnmodifiableMultiValuedMap<Integer, PermissionSetting> account2PermissionSettings;

    public PermissionSettingChangedEvent(MultiValuedMap<Integer, PermissionSetting> accountToPermissionSettings) {
        // Copies the given map into a HashSetValuedHashMap, so a setting repeated for the same
        // account is kept once. The copy is then wrapped as unmodifiable, so later changes to the
        // caller's map do not show here.
        account2PermissionSettings = UnmodifiableMultiValuedMap
                .unmodifiableMultiValuedMap(new HashSetValuedHashMap<>(accountToPermissionSettings));
    }

    /**
     * Returns the read-only wrapper. Any attempt to modify it fails with
     * UnsupportedOperationException.
     */
    public MultiValuedMap<Integer, PermissionSetting> getAccount2PermissionSettings() {
        return account2PermissionSettings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PermissionSettingChangedEvent that = (PermissionSettingChangedEvent) o;
        // Two events are equal when their mapped contents match, regardless of which map instance
        // the caller passed in.
        return Objects.equals(account2PermissionSettings, that.account2PermissionSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(account2PermissionSettings);
    }

    @Override
    public String toString() {
        // Appends the parent's toString after the map contents.
        return "PermissionSettingChangedEvent{" + "account2PermissionSettings=" + account2PermissionSettings
                + "} " + super.toString();
    }

}
