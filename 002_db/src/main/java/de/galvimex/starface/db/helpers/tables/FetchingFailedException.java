/*
 * Checked exception whose message names the table that a read failed on.
 */
package de.galvimex.starface.db.helpers.tables;

public class FetchingFailedException extends Exception {

    private static final long serialVersionUID = -5895772228975500689L;

    public FetchingFailedException(String tableName) {
        super("Failed to fetch the data from the '" + tableName + "' table ");
    }

}
