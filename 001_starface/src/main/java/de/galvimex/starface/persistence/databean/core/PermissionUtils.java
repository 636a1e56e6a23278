/*
 * Filters a permission collection against license counts held in a multiset and returns a new set.
 */
package de.galvimex.starface.persistence.databean.core;

import com.google.common.collect.HashMultiset;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

public class PermissionUtils {

    public static Set<Permission> getAvailablePermissionsByAvailableLicenses(Collection<Permission> permissions, HashMultiset<Permission> availableLicenses) {
        return permissions
                .stream()
                .filter(permission -> !permission.isNeedsLicense() || availableLicenses.count(permission) > 1)
                .collect(Collectors.toSet());
    }

}
