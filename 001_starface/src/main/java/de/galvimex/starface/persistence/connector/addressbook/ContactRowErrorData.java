/*
 * Immutable record that locates one contact-row error by property, column and row number, with
 * resource keys for its message.
 */
package de.galvimex.starface.persistence.connector.addressbook;

public record ContactRowErrorData(String property, String mainResourceKey, String columnName, long rowNumber, String errorMessageResourceKey) {
}
