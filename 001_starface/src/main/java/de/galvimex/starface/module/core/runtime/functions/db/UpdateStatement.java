/*
 * Runs one caller-supplied SQL statement that returns no result set and reports how many rows it
 * changed. execute skips blank input and uses the input connection, or the runtime environment's
 * connection when that is null. It then prepares and runs the statement, and turns any failure
 * into the errorOccured flag plus a log entry instead of throwing.
 */
package de.galvimex.starface.module.core.runtime.functions.db;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Executes the given SQL statement, which may be an INSERT, UPDATE, or DELETE statement or an " +
        "SQL statement that returns nothing, such as an SQL DDL statement.")
public class UpdateStatement implements IBaseExecutable {

    @InputVar(label = "Connection", description = "Database connection to use.", valueByValueAllowed = false)
    public Connection dbConnection;

    @InputVar(label = "Statement", description = "The SQL statement.", guiHints = "TextArea")
    public String statement;

    /**
     * Stays 0 when the statement is blank or execution fails, because it is only assigned after
     * executeUpdate returns.
     */
    @OutputVar(label = "Count", description = "Either the number of rows affected by INSERT, UPDATE  or DELETE statements, or 0 for SQL statements which return nothing.")
    public Integer count = 0;

    @OutputVar(description = "Will be 'true' if an error occurred while executing the SQL statement.")
    public Boolean errorOccured = false;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {

        // A null, empty or whitespace-only statement ends here with no log entry, leaving both
        // outputs at their defaults.
        if (StringUtils.isBlank(statement)) {
            return;
        }

        Connection con = Optional.ofNullable(this.dbConnection)
                .orElseGet(context::getDbConnection);

        // Exceptions from prepareStatement as well as from executeUpdate reach the catch below;
        // the resource block closes the statement but not the connection.
        try (
                PreparedStatement stmt = con.prepareStatement(this.statement)
        ) {
            this.count = stmt.executeUpdate();
        } catch (Exception e) {
            String message = this.getClass().getName() + ": An error occurred while executing of SQl statement:\n" + statement + "\nCause: " + e.getLocalizedMessage();
            this.errorOccured = true;
            context.getLog().error(message);
        }
    }

}
