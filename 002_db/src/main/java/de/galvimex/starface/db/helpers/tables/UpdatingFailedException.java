/*
 * Checked exception whose message names the table and the record id or key that an update failed
 * for.
 */
package de.galvimex.starface.db.helpers.tables;

public class UpdatingFailedException extends Exception {
	private static final long serialVersionUID = 2074676244323164469L;

	public UpdatingFailedException(String tableName, String id) {
		super("Failed to update a value in the '" + tableName + "' table for the ID: " + id);
	}

}
