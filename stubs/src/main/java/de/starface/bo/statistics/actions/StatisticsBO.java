// Stand-in for the PBX core: the statistics of the PBX; it exports the call records of the PBX database to CSV.
package de.starface.bo.statistics.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import callhandling.dataservicelayer.postgresql.PbxDatabase;

public class StatisticsBO {

    private static final Logger log = LogManager.getLogger(StatisticsBO.class);

    /**
     * The kinds of call records, each with its table.
     */
    public enum CdrDataType {
        CDR("cdrsummary"), FAX("cdrfax"), VOICEMAIL("cdrvoicemail"), MONITOR("cdrmonitor");

        private final String table;

        CdrDataType(String table) {
            this.table = table;
        }
    }

    /**
     * Writes the records of the type to the CSV file: a header line with the column names, then
     * one line per record, each value quoted. The stand-in exports all records of the table (the
     * end time, account and location are not applied).
     *
     * @param location where the archive goes (a backup location of the caller)
     */
    public void writeCdrToCsv(long endTime, int accountId, File csvFile, CdrDataType type, Object location, boolean withHeader)
            throws SQLException, IOException {
        try (Connection con = PbxDatabase.getConnection();
             Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM " + type.table + " ORDER BY 1");
             PrintWriter out = new PrintWriter(csvFile, StandardCharsets.UTF_8)) {
            int columns = rs.getMetaData().getColumnCount();
            List<String> values = new ArrayList<>();
            for (int i = 1; i <= columns; i++) {
                values.add(rs.getMetaData().getColumnName(i));
            }
            if (withHeader) {
                out.println(csvLine(values));
            }
            while (rs.next()) {
                values.clear();
                for (int i = 1; i <= columns; i++) {
                    values.add(rs.getString(i));
                }
                out.println(csvLine(values));
            }
        }
    }

    private static String csvLine(List<String> values) {
        List<String> quoted = new ArrayList<>();
        for (String value : values) {
            quoted.add(value == null ? "" : "\"" + value.replace("\"", "\"\"") + "\"");
        }
        return String.join(";", quoted);
    }

    /**
     * Deletes the fax documents up to the end time from the disk; there are none on this host.
     */
    public void deleteOldFaxWithoutDbConnect(long endTime, Object location) {
        log.debug("No fax documents to delete up to {}", endTime);
    }

    public void deleteOldVoicemailWithoutDbConnect(long endTime, Object location) {
        log.debug("No voicemail messages to delete up to {}", endTime);
    }

    public void deleteOldMonitorWithoutDbConnect(long endTime, Object location) {
        log.debug("No call recordings to delete up to {}", endTime);
    }
}
