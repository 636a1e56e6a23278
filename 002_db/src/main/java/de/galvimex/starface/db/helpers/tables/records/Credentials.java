/*
 * Immutable id, username and password; Lombok builder, toBuilder copies an instance.
 */
package de.galvimex.starface.db.helpers.tables.records;

import lombok.Builder;

@Builder(toBuilder = true)
public record Credentials(int id, String username, String password) {
}
