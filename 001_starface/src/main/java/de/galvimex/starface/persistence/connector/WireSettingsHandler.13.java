package de.galvimex.starface.persistence.connector;

import de.starface.ch.processing.model.data.numbers.ExternalNumber;
import de.galvimex.starface.config.wire.forms.EchoCancelation;
import de.galvimex.starface.helpers.CallHandlingUtils;
import de.galvimex.starface.helpers.network.NetworkConfigurationComponent;
import de.galvimex.starface.persistence.databean.config.line.CountryDefaultISDNBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WireSettingsHandler extends DatabaseHandlerAbstract  {

    static final Logger log = LogManager.getLogger(NetworkConfigurationComponent.class);

    /**
     * Counts active built-in devices whose zapataconf is "FXS" when fxs is true, else "FXO".
     * Returns 0 both when nothing is configured and when the query fails, so callers cannot tell
     * the two apart.
     */
    public int getNumberOfConfiguredAnalogSlots(boolean fxs) {
        int ret = 0;
        String sql =
                "SELECT count(*) AS num " +
                        "FROM deviceconfig AS pc " +
                        "JOIN lineconfiguration AS lc " +
                        "ON lc.id = pc.lineconfigurationid " +
                        "JOIN devicebuildin AS pb " +
                        "ON pb.id = pc.devicebuildinid " +
                        "JOIN devicevendor AS pv " +
                        "ON pv.id = pb.devicevendorid " +
                        "WHERE pb.active = true AND zapataconf = ?";
        try (Connection con = getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)
        ) {
            pstmt.setString(1, (fxs) ? "FXS" : "FXO");
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                ret = rs.getInt("num");
            }
        } catch (SQLException e) {
            log.error("getNumberOfConfiguredAnalogSlots", e);
        }
        return ret;
    }

    public void sendReloadNumbers() {
        CallHandlingUtils.updateAllNumbers(eventService);
    }

    public void sendReloadLines() {
        CallHandlingUtils.updateLines(eventService);
    }

    /**
     * Built-in defaults from EchoCancelation.getDefaultForTypeId win and need no connection; the
     * table is read only for other ids. Returns null when no row matches or the query fails.
     */
    public EchoCancelation getEchoCancelationSettingForId(int echoCancelId) {
        EchoCancelation echoCancelation = EchoCancelation.getDefaultForTypeId(echoCancelId);
        if (echoCancelation != null) {
            return echoCancelation;
        }

        try (Connection con = getConnection()) {
            return getEchoCancelationSettingForId(echoCancelId, con);
        } catch (SQLException e) {
            log.error("getNumberOfConfiguredAnalogSlots", e);
        }
        return null;
    }

    // for internal use in handler to reduce number of opened connections.
    private EchoCancelation getEchoCancelationSettingForId(int echoCancelId, Connection con) throws SQLException {
        // The default check repeats here because this overload can be called directly. The caller
        // owns the connection and must close it; SQL errors go to the caller.
        EchoCancelation echoCancelation = EchoCancelation.getDefaultForTypeId(echoCancelId);
        if (echoCancelation != null) {
            return echoCancelation;
        }

        String sql = "select id,drivername,guiname,hardware from echocancellertype where id="+echoCancelId;
        try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                int id = rs.getInt("id");
                String drivername = rs.getString("drivername");
                String guiname = rs.getString("guiname");
                boolean hardware = rs.getBoolean("hardware");
                echoCancelation = new EchoCancelation(id, drivername, guiname, hardware);
            }
            // Still null if no row had this id.
            return echoCancelation;
        }
    }

    /**
     * Only types linked to this device vendor id, sorted by id. An unknown id or a failed query
     * gives an empty list, never null.
     */
    public ArrayList<EchoCancelation> getEchoCancelationSettingsForDeviceId(int deviceId) {
        ArrayList<EchoCancelation> echoCancelations = new ArrayList<EchoCancelation>();
        String sql = "SELECT echocancellertype.id,echocancellertype.drivername,echocancellertype.guiname,echocancellertype.hardware "
                + "FROM echocancellertodevice,echocancellertype "
                + "WHERE echocancellertodevice.iddevicevendor=" + deviceId + " AND " +
                "echocancellertodevice.idechocanceller=echocancellertype.id order by id";
        try (Connection con = getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)
        ) {
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                int id = rs.getInt("id");
                String drivername = rs.getString("drivername");
                String guiname = rs.getString("guiname");
                boolean hardware = rs.getBoolean("hardware");
                EchoCancelation echoCancelation = new EchoCancelation(id, drivername, guiname, hardware);
                echoCancelations.add(echoCancelation);
            }
        } catch (SQLException e) {
            log.error("getNumberOfConfiguredAnalogSlots", e);
        }
        return echoCancelations;
    }

    /**
     * No ORDER BY, so the order is whatever the database returns. A failed query gives an empty
     * array, never null.
     */
    public EchoCancelation[] getEchoCancelationSettings() {
        ArrayList<EchoCancelation> echoCancelations = new ArrayList<EchoCancelation>();
        String sql = "select id,drivername,guiname,hardware from echocancellertype";
        try (Connection con = getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)
        ) {
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                int id = rs.getInt("id");
                String drivername = rs.getString("drivername");
                String guiname = rs.getString("guiname");
                boolean hardware = rs.getBoolean("hardware");
                EchoCancelation echoCancelation = new EchoCancelation(id, drivername, guiname, hardware);
                echoCancelations.add(echoCancelation);
            }
        } catch (SQLException e) {
            log.error("getNumberOfConfiguredAnalogSlots", e);
        }
        return echoCancelations.toArray(new EchoCancelation[0]);
    }
    /**
     * fills remaining informations like Regex pattern based on the countrycode. If no config was found
     * the number stays unchanged.
     *
     * @param externalNumber the external number object. Min property to submit is countrycode. The object will be modified.
     */
    public void fillRemainingInformationsForExternalNumber(ExternalNumber externalNumber)  {
        // Nothing changes when the country code is blank or no country defaults are stored for it.
        String cc = externalNumber.getCountryCode();
        if (!StringUtils.isBlank(cc)) {
            CountryDefaultISDNBean cdib = getCountryDefaultISDNBeanForCountrycode(cc);
            if (cdib != null) {
                // An existing trunk code is kept; the fields below are always overwritten from the
                // country defaults.
                if(StringUtils.isBlank(externalNumber.getTrunkCode())){
                    externalNumber.setTrunkCode(cdib.getNationalprefix());
                }
                externalNumber.setOptionalTrunkCode(cdib.isOpTc());
                // trimToEmpty keeps a null regex from reaching Pattern.compile, which would throw;
                // it compiles to an empty pattern instead.
                externalNumber.setNumberingPlanRegex(Pattern.compile(StringUtils.trimToEmpty(cdib.getNpRegex())));
                externalNumber.setAreaCodeReplacement(cdib.getAreacodereplacement());
            }
        }
    }

    public void setDefaultNationalAndLocalPrefixIfUnset(PhoneNumberBeanLite number) {
        // Reads all three config values in one call, then applies them.
        Map<WireConfig, String> defaults = this.getConfigValues(WireConfig.EXIT_CODE, WireConfig.COUNTRY_AREA_CODE, WireConfig.LOCAL_AREA_CODE);
        setDefaultNationalAndLocalPrefixIfUnset(number,defaults);
    }

    public void setDefaultNationalAndLocalPrefixIfUnset(PhoneNumberBeanLite number, Map<WireConfig, String> defaults) {
        // Only EXTERNAL numbers get defaults; other types are left untouched.
        if (number.getType() != CATConnectorPGSQL.TelephoneNumberType.EXTERNAL) {
            return;
        }
        // only set defaults if unset
        if (StringUtils.isEmpty(number.getExitCode())) {
            // A missing config entry sets "" rather than null.
            number.setExitCode(defaults.getOrDefault(WireConfig.EXIT_CODE, ""));
        }
        if (StringUtils.isEmpty(number.getNationalPrefix())) {
            number.setNationalPrefix(defaults.getOrDefault(WireConfig.COUNTRY_AREA_CODE, ""));
        }
        // local prefix only set if national prefix equals the country code
        if (StringUtils.isEmpty(number.getLocalPrefix()) && StringUtils.equals(number.getNationalPrefix(), getCountryCode())) {
            number.setLocalPrefix(defaults.getOrDefault(WireConfig.LOCAL_AREA_CODE, ""));
        }
    }

    /**
     * Moves all numbers of a number block to a new line.
     *
     * @param numberblockId  the number block to move
     * @param toLineConfigId the destination line configuration id
     * @return true if the update was executed
     */
    public boolean movePhoneNumbersToNewLine(int numberblockId, int toLineConfigId) {
        try (Connection conn = getConnection();
                PreparedStatement stmt = conn.prepareStatement("UPDATE telephonenumber SET lineconfigurationid=? where numberblockid=?")) {
            stmt.setInt(1, toLineConfigId);
            stmt.setInt(2, numberblockId);
            stmt.executeUpdate();
            stmt.close();
            return true;
        } catch (SQLException e) {
            log.error("moveNumbersFromLineToLine", e);
            return false;
        }
    }

    /**
     * All three old values must match, so a wrong oldLineId or oldBlockId updates nothing yet
     * still returns true.
     */
    public boolean movePhoneNumberToNewLineAndNumberBlock(String extension, int oldBlockId, int oldLineId, int newLineId, int newBlockId) {
        try (Connection conn = getConnection();
                PreparedStatement stmt = conn.prepareStatement("UPDATE telephonenumber SET lineconfigurationid=?, numberblockid = ? "
                        + "WHERE extention=? AND lineconfigurationid = ? AND numberblockid = ?")) {
            stmt.setInt(1, newLineId);
            stmt.setInt(2, newBlockId);
            stmt.setString(3, extension);
            stmt.setInt(4, oldLineId);
            stmt.setInt(5, oldBlockId);
            stmt.executeUpdate();
            return true;
        } catch (SQLException e) {
            log.error("movePhoneNumberToNewLineAndNumberBlock", e);
            return false;
        }
    }

    /**
     * Keeps the number on its line and changes only its block; the same match rule and return
     * value apply as when moving the line as well.
     */
    public boolean movePhoneNumberToNewNumberBlock(String extension, int oldBlockId, int oldLineId, int newBlockId) {
        try (Connection conn = getConnection();
                PreparedStatement stmt = conn.prepareStatement("UPDATE telephonenumber SET numberblockid = ? "
                        + "WHERE extention=? AND lineconfigurationid = ? AND numberblockid = ?")) {
            stmt.setInt(1, newBlockId);
            stmt.setString(2, extension);
            stmt.setInt(3, oldLineId);
            stmt.setInt(4, oldBlockId);
            stmt.executeUpdate();
            return true;
        } catch (SQLException e) {
            log.error("movePhoneNumberToNewNumberBlock", e);
            return false;
        }
    }

}
