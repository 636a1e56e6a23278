package de.galvimex.starface.db;

import de.galvimex.starface.db.helpers.runtime.DefaultProcessExecutor;
import de.galvimex.starface.db.helpers.runtime.ProcessExecutor;
import de.galvimex.starface.db.v230.ConverterV220ToV230;
import de.galvimex.starface.db.v231.ConverterV230ToV231;
import de.galvimex.starface.db.v232.ConverterV231ToV232;
import de.galvimex.starface.db.v236.ConverterV232ToV236;
import de.galvimex.starface.db.v237.ConverterV236ToV237;
import de.galvimex.starface.db.v238.ConverterV237ToV238;
import de.galvimex.starface.db.v240.ConverterV238ToV240;
import de.galvimex.starface.db.v242.ConverterV240ToV242;
import de.galvimex.starface.db.v245.ConverterV242ToV245;
import de.galvimex.starface.db.v246.ConverterV245ToV246;
import de.galvimex.starface.db.v247.ConverterV246ToV247;
import de.galvimex.starface.db.v248.ConverterV247ToV248;
import de.galvimex.starface.db.v250.ConverterV248ToV250;
import de.galvimex.starface.db.v251.ConverterV250ToV251;
import de.galvimex.starface.db.v252.ConverterV251ToV252;
import de.galvimex.starface.db.v253.ConverterV252ToV253;
import de.galvimex.starface.db.v254.ConverterV253ToV254;
import de.galvimex.starface.db.v256.ConverterV254ToV256;

import java.io.PrintStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Does the caller's part of the converters, as the PBX's updater would: brings the database from
 * the version it is at to the last version, one converter after the other.
 * <p>
 * Arguments: the JDBC URL of the PBX database, the version that it is at, and the JDBC URL of the
 * kamailio database, which version 245 needs only where the server has a database named kamailio.
 * User and password go into the URLs, e.g. {@code jdbc:postgresql://127.0.0.1:5432/pbx?user=postgres}.
 */
public class ConvertDatabase {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Arguments: <jdbc url> <version of the database> [<jdbc url of the kamailio database>]");
            System.exit(2);
        }
        Supplier<Connection> kamailio = () -> {
            try {
                return DriverManager.getConnection(args[2]);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        };
        int version = Integer.parseInt(args[1]);
        try (Connection conn = DriverManager.getConnection(args[0])) {
            // checked before the first converter runs: version 245 needs the kamailio database where the server has one
            if (version < 245 && args.length < 3 && hasKamailioDatabase(conn)) {
                throw new IllegalStateException("The server has a kamailio database: give its JDBC URL as third argument");
            }
            conn.setAutoCommit(true);
            convert(conn, version,
                    converters(FileSystems.getDefault(), ProcessExecutor.getDefault(), kamailio), System.out);
        }
    }

    private static boolean hasKamailioDatabase(Connection conn) throws SQLException {
        try (PreparedStatement statement = conn.prepareStatement("SELECT 1 FROM pg_catalog.pg_database WHERE datname = ?")) {
            statement.setString(1, "kamailio");
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * All converters, in the order of their target versions. Version 236 works on the file system
     * and runs a system script with the executor; version 245 gets the kamailio connection.
     */
    public static List<SqlConverter> converters(FileSystem fileSystem, DefaultProcessExecutor processExecutor,
            Supplier<Connection> kamailioConnectionSupplier) {
        return Stream.of(new ConverterV220ToV230(), new ConverterV230ToV231(), new ConverterV231ToV232(),
                        new ConverterV232ToV236(fileSystem, processExecutor), new ConverterV236ToV237(),
                        new ConverterV237ToV238(), new ConverterV238ToV240(), new ConverterV240ToV242(),
                        new ConverterV242ToV245(kamailioConnectionSupplier), new ConverterV245ToV246(),
                        new ConverterV246ToV247(), new ConverterV247ToV248(), new ConverterV248ToV250(),
                        new ConverterV250ToV251(), new ConverterV251ToV252(), new ConverterV252ToV253(),
                        new ConverterV253ToV254(), new ConverterV254ToV256())
                .sorted(Comparator.comparingInt(SqlConverter::getTargetDBVersion))
                .toList();
    }

    /**
     * Runs each converter whose target is above the version, and prints each step.
     *
     * @return the version that the database is at afterwards
     */
    public static int convert(Connection conn, int version, List<SqlConverter> converters, PrintStream out) throws Exception {
        for (SqlConverter converter : converters) {
            if (converter.getTargetDBVersion() > version) {
                out.println(version + " -> " + converter.getTargetDBVersion() + ": " + converter.getClass().getSimpleName());
                converter.convert(conn);
                version = converter.getTargetDBVersion();
            }
        }
        out.println("The database is at version " + version + ".");
        return version;
    }
}
