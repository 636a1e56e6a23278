/*
 * Immutable pair of an item count and a progress value, passed to ProgressObserver.
 */
package de.galvimex.starface.persistence.connector.addressbook;

public record ProgressData(int size, double progress) {
}
