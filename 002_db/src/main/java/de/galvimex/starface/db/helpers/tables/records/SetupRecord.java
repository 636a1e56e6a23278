/*
 * Immutable pair of a string key and its string value.
 */
package de.galvimex.starface.db.helpers.tables.records;

public record SetupRecord(String key, String value) {
}
