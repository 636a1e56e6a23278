package de.galvimex.starface.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.Logger;

/**
 * A converter brings the database to one target version; convert runs its statements on the
 * connection the caller supplies.
 */
public interface SqlConverter {
    /**
     * Returns the target DB version for this {@link SqlConverter}.
     *
     * @return target db version
     */
    int getTargetDBVersion();

    /**
     * Execute the required converting commands on the given  {@link Connection}.
     * @throws Exception in case of error
     */
    void convert(Connection conn) throws Exception;

    /**
     * Load the file from resource scripts folder.
     * @throws IOException in case the file is not found or can't be read.
     */
    default String loadSqlScriptOrFail(final String filename) throws IOException {
        // getClass() is the implementing converter, so a name without a leading '/' resolves
        // relative to that class's package, not this interface's.
        try (InputStream in = getClass().getResourceAsStream(filename)) {
            // getResourceAsStream returns null for a missing resource instead of throwing, so the
            // absence becomes an IOException here.
            if (in == null) {
                throw new IOException(String.format("File %s not found.", filename));
            }
            // The whole script is read into memory as UTF-8 text.
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * 
     * Execute the given statement in current database view.
     * @param conn connection to database
     * @param sql statement
     * @throws SQLException in case of error
     * 
     */
    default void executeSqlOrFail(Connection conn, String sql) throws SQLException {
        // A new statement per call, closed even on failure. The full script text goes to a single
        // execute call, so multi-statement scripts rely on the driver accepting them in one go.
        try (Statement statement = conn.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * 
     * Execute the given statement in current database view.
     * @param conn connection to database
     * @param sql statement
     * @param loggerInfo info message
     * @param logger the logger
     * @throws SQLException in case of error
     * 
     */
    default void executeSqlOrFail(Connection conn, String sql, final String loggerInfo, final Logger logger) throws SQLException {
        logger.info(() -> loggerInfo);
        logger.debug("Executing {}", sql);
        try {
            executeSqlOrFail(conn, sql); 
        } catch (SQLException e) {
            // Only the message is logged, not the stack trace; the exception is rethrown unchanged
            // so the caller still sees the failure.
            logger.error("Error while executing {} (check error message: {}).", sql, e.getMessage());
            throw e;
        }
        logger.debug("Finished {}", sql);
    }

    /**
     * 
     * Execute the given script in current database view.
     * @param conn connection to database
     * @param filename script to execute
     * @throws SQLException in case of error
     * @throws IOException in case of invalid filename
     * 
     */
    default void executeSqlScriptOrFail(Connection conn, String filename) throws IOException, SQLException {
        executeSqlOrFail(conn, loadSqlScriptOrFail(filename));
    }

    /**
     * 
     * Execute the given script in current database view.
     * @param conn connection to database
     * @param filename script to execute
     * @param loggerInfo info message
     * @param logger the logger
     * @throws SQLException in case of error
     * @throws IOException in case of invalid filename
     * 
     */
    default void executeSqlScriptOrFail(Connection conn, String filename, final String loggerInfo, final Logger logger) throws IOException, SQLException {
        logger.info(() -> loggerInfo);
        logger.debug("Executing {}", filename);
        try {
            // Covers both a missing or unreadable script and a failing statement.
            executeSqlScriptOrFail(conn, filename); 
        } catch (SQLException | IOException e) {
            logger.error("Error while executing {} (check error message: {}).", filename, e.getMessage());
            throw e;
        }
        logger.debug("Finished {}", filename);
    }
}
