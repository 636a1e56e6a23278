/*
 * Sorts objects by their property named position, passing that name and the ascending flag to
 * PropertyComparator, which does the comparing.
 */
package de.galvimex.starface.persistence.hibernate.addressbook;

import de.galvimex.commons.comparator.PropertyComparator;

public class PositionComparator<O> extends PropertyComparator<O> {
    private static final long serialVersionUID = -3403231422353633986L;

    /**
     * Create the comparator with ascending order.
     */
    public PositionComparator() {
        super("position", true);
    }
}
