package de.galvimex.starface.persistence.connector;
import de.starface.ch.processing.model.data.CountryInformation;
import de.starface.ch.utils.CountryCodeList;
import de.starface.core.component.annotation.ComponentField;
import de.galvimex.starface.beans.emergency.gui.EmergencyUnit;
import de.galvimex.starface.helpers.network.NetworkConfigurationComponent;
import de.galvimex.starface.persistence.connector.federation.FederationHandler;
import de.galvimex.starface.persistence.databean.config.line.CountryDefaultISDNBean;
import de.galvimex.starface.persistence.databean.core.NumberBlockBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Database lookups and updates for wire settings: number blocks, emergency
 * assignments, country defaults and ISDN slot counts.
 */
public class WireSettingsHandler extends DatabaseHandlerAbstract {

	/**
	 * Provides the per-site prefixes used when matching extensions of remote users.
	 */
	@ComponentField
	FederationHandler federationHandler;

	static final Logger log = LogManager.getLogger(NetworkConfigurationComponent.class);

	
	/**
	 * Returns the lid of the number block, or -1 when the block is not found or the query fails.
	 */
	public int getLineconfigurationIdOfNumberblockId(int id) {
		String sql = "SELECT lid FROM numberblocks where id=?";
		try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getInt("lid");
			}
		} catch (Exception e) {
			log.error("Could not load linconfiguration id",e);
		}
		return -1;
	}

	public boolean isNumberRemoteNumber(String number) {
		String sql = "select extention, description from telephonenumber join telephonenumber2telephone on telephonenumber.id=telephonenumberid join telephone on telephoneid=telephone.id where telephonenumbertypeid =1 and lineconfigurationid <> 0 and extention = ?";
		try (Connection con = getConnection()) {
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				ps.setString(1, number);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						// Only a matching number whose phone is described as "proxy-phone" counts.
						// Any other match gives false.
						if (rs.getString("description").equals("proxy-phone")) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged without its exception and reported as false.
			log.error("Can't get information about extention. -> isNumberRemoteNumber()");
		}
		return false;
	}

	
	/**
	 * No row count is checked, so an unknown id changes nothing and reports nothing. SQL errors
	 * are only logged.
	 */
	public void updateChannel(int lid, int channel) {
		String sql = "UPDATE lineconfiguration SET channel = ? WHERE id = ?";
		try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setInt(1, channel);
			pstmt.setInt(2, lid);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			log.error("updateChannel", e);
		}
	}

	public boolean hasQSC() {
		// Any matching row is enough; the result is true as soon as one exists.
		String sql = "SELECT id FROM sipaccount WHERE host = 'sip.qsc.de'";
		try (Connection con = getConnection()) {
			try (PreparedStatement stmt = con.prepareStatement(sql)) {
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						return true;
					}
				}
			}
		} catch (SQLException e) {
			log.error("hasQSC", e);
		}
		return false;
	}

	/**
	 * Gets the country information of the system
	 * 
	 * @return The system's country information
	 */
	public CountryInformation getSystemCountry() {
		final String isdnStandard = getConfigValue(WireConfig.ISDN_STANDARD);
		// With "E1_custom" the system country code is used directly. Any other standard is mapped
		// through countrydefaultisdn, which yields null when the standard has no row.
		return CountryCodeList.getCountryInformationForCountrycode("E1_custom".equals(isdnStandard) ? getCountryCode() : getISDNStandardCountryCode(isdnStandard));
	}

	
	private String getISDNStandardCountryCode(String isdnStandard) {
		String sql = "SELECT countrycode FROM countrydefaultisdn WHERE isdnstandard = ?";
		try (Connection con = getConnection()) {
			try (PreparedStatement stmt = con.prepareStatement(sql)) {
				stmt.setString(1, isdnStandard);
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						return rs.getString("countrycode");
					}
				}
			}
		} catch (SQLException e) {
			log.error("getISDNStandardCountryCode", e);
		}
		// null when the standard has no row or the query fails.
		return null;
	}

	/**
	 * Retrieves the currently configured country and local area code.
	 * 
	 * @return A String-Array of length 3, containing in this order: {exitcode, countrycode, localareacode}. The array is null if any value is null.
	 */
	public String[] getCurrentCountryAndLocalAreaInformation() {
		final Map<WireConfig, String> settings = getConfigValues(WireConfig.COUNTRY_AREA_CODE, WireConfig.LOCAL_AREA_CODE, WireConfig.EXIT_CODE);
		final String exitCodePBXGlobal = settings.getOrDefault(WireConfig.EXIT_CODE, null);
		final String countryCodePBXGlobal = settings.getOrDefault(WireConfig.COUNTRY_AREA_CODE, null);
		final String localAreaCodePBXGlobal = settings.getOrDefault(WireConfig.LOCAL_AREA_CODE, null);

		// The null check runs before trimming, so whitespace-only values pass. They come back as
		// empty strings; for example " 0 " becomes "0" and "  " becomes "".
		if (exitCodePBXGlobal != null && countryCodePBXGlobal != null && localAreaCodePBXGlobal != null) {
			log.debug("getCurrentCountryAndLocalAreaInformation(): Returning exitcode=[" + exitCodePBXGlobal + "], countrycode=[" + countryCodePBXGlobal + "], localareacode=["
					+ localAreaCodePBXGlobal + "]");
			return new String[] { StringUtils.trimToEmpty(exitCodePBXGlobal), StringUtils.trimToEmpty(countryCodePBXGlobal), StringUtils.trimToEmpty(localAreaCodePBXGlobal) };
		}
		log.error("getCurrentCountryAndLocalAreaInformation(): Some values are null! exitcode=[" + exitCodePBXGlobal + "], countrycode=[" + countryCodePBXGlobal +
				"], localareacode=[" + localAreaCodePBXGlobal + "]");
		return null;
	}

	/**
	 * Get for each countryCode its local area code regex
	 * 
	 * @return a map of <CountryCode,AreaCodeRegex>
	 */
	public Map<String, String> getAllCountryAreaCodeWithLocalAreaCodeRegex() {
		Map<String, String> coutryCodeToLocalAreaPrefixRegEx = new LinkedHashMap<>();
		// Rows with an empty regex are skipped. If a country code appears twice, the later row
		// overwrites the earlier one. The map keeps the order the rows arrive in.
		String sql = "SELECT countrycode, areacoderegex from countrydefaultisdn where areacoderegex !=''";
		try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql); ResultSet rs = pstmt.executeQuery()) {
			while (rs.next()) {
				String countrycode = rs.getString("countrycode");
				String areacoderegex = rs.getString("areacoderegex");
				coutryCodeToLocalAreaPrefixRegEx.put(countrycode, areacoderegex);
			}
		} catch (SQLException e) {
			log.error("getLocalAreaCodeRegexForCountryAreaCode", e);
		}
		// Read-only, and empty when the query fails.
		return Collections.unmodifiableMap(coutryCodeToLocalAreaPrefixRegEx);
	}

	/**
	 * Get all CountryDefaultISDNBeans to provide an overview what are possible options for countries ISDN
	 * 
	 * @return a list of CountryDefaultISDNBeans
	 */
	public List<CountryDefaultISDNBean> getAllCountryDefaultISDNBeans() {
		List<CountryDefaultISDNBean> ret = new ArrayList<>();

		// The 'default' row is left out, so this lists only real countries, ordered by id.
		String sql = "SELECT id, nationalcode, countrycode, opermode, isdnstandard, loadzone, defaultzone, indication, sirrixnumbertype, sirrixadditionalparams, dahdipridialplan, dahdiprilocaldialplan, dahdiadditionalparams, lineconf, countrycodereplacement, areacodereplacement, noscreeningallowed, formatoutgoing, formatincoming, opendialingplan, areacoderegex, usedistinctiveringdetection, distinctiveringaftercid, usecallerid, cidsignalling, cidstart, hidecallerid, callwaiting, rxgain, txgain, busydetect, busycount, busypattern, answeronpolarityswitch, hanguponpolarityswitch, ringtimeout, pulsedial, nationalprefix, internationalprefix, pointtopointnumberformat, pointtomultipointnumberformat, npregex, optc FROM countrydefaultisdn WHERE countrycode!='default' ORDER BY id";
		try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql); ResultSet rs = pstmt.executeQuery()) {
			while (rs.next()) {
				CountryDefaultISDNBean cdBean = new CountryDefaultISDNBean();
				
				cdBean.setId(rs.getInt("id"));
				cdBean.setNationalcode(rs.getString("nationalcode"));
				cdBean.setCountrycode(rs.getString("countrycode"));
				cdBean.setOpermode(rs.getString("opermode"));
				cdBean.setIsdnstandard(rs.getString("isdnstandard"));
				cdBean.setLoadzone(rs.getString("loadzone"));
				cdBean.setDefaultzone(rs.getString("defaultzone"));
				cdBean.setIndication(rs.getString("indication"));
				cdBean.setSirrixnumbertype(rs.getString("sirrixnumbertype"));
				cdBean.setSirrixadditionalparams(rs.getString("sirrixadditionalparams"));
				cdBean.setDahdipridialplan(rs.getString("dahdipridialplan"));
				cdBean.setDahdiprilocaldialplan(rs.getString("dahdiprilocaldialplan"));
				cdBean.setDahdiadditionalparams(rs.getString("dahdiadditionalparams"));
				cdBean.setLineconf(rs.getString("lineconf"));
				cdBean.setCountrycodereplacement(rs.getString("countrycodereplacement"));
				cdBean.setAreacodereplacement(rs.getString("areacodereplacement"));
				cdBean.setNoscreeningallowed(rs.getBoolean("noscreeningallowed"));
				cdBean.setFormatoutgoing(rs.getString("formatoutgoing"));
				cdBean.setFormatincoming(rs.getString("formatincoming"));
				cdBean.setOpendialingplan(rs.getBoolean("opendialingplan"));
				cdBean.setAreacoderegex(rs.getString("areacoderegex"));
				cdBean.setUsedistinctiveringdetection(rs.getString("usedistinctiveringdetection"));
				cdBean.setDistinctiveringaftercid(rs.getString("distinctiveringaftercid"));
				cdBean.setUsecallerid(rs.getString("usecallerid"));
				cdBean.setCidsignalling(rs.getString("cidsignalling"));
				cdBean.setCidstart(rs.getString("cidstart"));
				cdBean.setHidecallerid(rs.getString("hidecallerid"));
				cdBean.setCallwaiting(rs.getString("callwaiting"));
				cdBean.setRxgain(rs.getString("rxgain"));
				cdBean.setTxgain(rs.getString("txgain"));
				cdBean.setBusydetect(rs.getString("busydetect"));
				cdBean.setBusycount(rs.getString("busycount"));
				cdBean.setBusypattern(rs.getString("busypattern"));
				cdBean.setAnsweronpolarityswitch(rs.getString("answeronpolarityswitch"));
				cdBean.setHanguponpolarityswitch(rs.getString("hanguponpolarityswitch"));
				cdBean.setRingtimeout(rs.getString("ringtimeout"));
				cdBean.setPulsedial(rs.getString("pulsedial"));
				cdBean.setNationalprefix(rs.getString("nationalprefix"));
				cdBean.setInternationalprefix(rs.getString("internationalprefix"));
				cdBean.setPointtopointnumberformat(rs.getString("pointtopointnumberformat"));
				cdBean.setPointtomultipointnumberformat(rs.getString("pointtomultipointnumberformat"));
				cdBean.setNpRegex(rs.getString("npregex"));
				cdBean.setOpTc(rs.getBoolean("optc"));
				
				ret.add(cdBean);
			}
		} catch (SQLException e) {
			log.error("getAllCountryDefaultISDNBeans", e);
		}

		// On an SQL error, the beans read before the failure are still returned.
		return ret;
	}

	
	public String getCountryAreaCodeForLineconfigurationId(int lcID) {
		String ret = null;
		String sql = "SELECT nationalprefix FROM wiresettings WHERE id = ?";
		try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setInt(1, lcID);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				ret = rs.getString("nationalprefix");
			}
			
			// Falls back to the system country code when the wiresettings row is missing or its
			// nationalprefix is null or empty. The id is matched against wiresettings.id.
			if (StringUtils.isEmpty(ret)) {
				ret = getCountryCode();
			}
		} catch (SQLException e) {
			log.error("getCountryAreaCodeForLineconfigurationId", e);
		}
		return ret;
	}

	/**
	 * Get a complete CountryDefaultISDNBean for given country, falling back to the default entry.
	 * 
	 * @param countryCode the country for which the information are wanted
	 * @return a complete CountryDefaultISDNBean
	 */
	public CountryDefaultISDNBean getCountryDefaultISDNBeanForCountrycode(String countryCode) {
		CountryDefaultISDNBean ret = null;

		// Only the first row is read. It is the one with the highest id among this country's rows
		// and the 'default' row, so a country entry wins only while its id is above the default's.
		// With no country row the default row is returned; with neither row, or on error, the
		// result is null.
		String sql = "SELECT id, nationalcode, countrycode, opermode, isdnstandard, loadzone, defaultzone, indication, sirrixnumbertype, sirrixadditionalparams, dahdipridialplan, dahdiprilocaldialplan, dahdiadditionalparams, lineconf, countrycodereplacement, areacodereplacement, noscreeningallowed, formatoutgoing, formatincoming, opendialingplan, areacoderegex, usedistinctiveringdetection, distinctiveringaftercid, usecallerid, cidsignalling, cidstart, hidecallerid, callwaiting, rxgain, txgain, busydetect, busycount, busypattern, answeronpolarityswitch, hanguponpolarityswitch, ringtimeout, pulsedial, nationalprefix, internationalprefix, pointtopointnumberformat, pointtomultipointnumberformat, npregex, optc  FROM countrydefaultisdn WHERE countrycode = ? OR countrycode='default' ORDER BY id DESC";
		try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setString(1, countryCode);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				ret = new CountryDefaultISDNBean();

				ret.setId(rs.getInt("id"));
				ret.setNationalcode(rs.getString("nationalcode"));
				ret.setCountrycode(rs.getString("countrycode"));
				ret.setOpermode(rs.getString("opermode"));
				ret.setIsdnstandard(rs.getString("isdnstandard"));
				ret.setLoadzone(rs.getString("loadzone"));
				ret.setDefaultzone(rs.getString("defaultzone"));
				ret.setIndication(rs.getString("indication"));
				ret.setSirrixnumbertype(rs.getString("sirrixnumbertype"));
				ret.setSirrixadditionalparams(rs.getString("sirrixadditionalparams"));
				ret.setDahdipridialplan(rs.getString("dahdipridialplan"));
				ret.setDahdiprilocaldialplan(rs.getString("dahdiprilocaldialplan"));
				ret.setDahdiadditionalparams(rs.getString("dahdiadditionalparams"));
				ret.setLineconf(rs.getString("lineconf"));
				ret.setCountrycodereplacement(rs.getString("countrycodereplacement"));
				ret.setAreacodereplacement(rs.getString("areacodereplacement"));
				ret.setNoscreeningallowed(rs.getBoolean("noscreeningallowed"));
				ret.setFormatoutgoing(rs.getString("formatoutgoing"));
				ret.setFormatincoming(rs.getString("formatincoming"));
				ret.setOpendialingplan(rs.getBoolean("opendialingplan"));
				ret.setAreacoderegex(rs.getString("areacoderegex"));
				ret.setUsedistinctiveringdetection(rs.getString("usedistinctiveringdetection"));
				ret.setDistinctiveringaftercid(rs.getString("distinctiveringaftercid"));
				ret.setUsecallerid(rs.getString("usecallerid"));
				ret.setCidsignalling(rs.getString("cidsignalling"));
				ret.setCidstart(rs.getString("cidstart"));
				ret.setHidecallerid(rs.getString("hidecallerid"));
				ret.setCallwaiting(rs.getString("callwaiting"));
				ret.setRxgain(rs.getString("rxgain"));
				ret.setTxgain(rs.getString("txgain"));
				ret.setBusydetect(rs.getString("busydetect"));
				ret.setBusycount(rs.getString("busycount"));
				ret.setBusypattern(rs.getString("busypattern"));
				ret.setAnsweronpolarityswitch(rs.getString("answeronpolarityswitch"));
				ret.setHanguponpolarityswitch(rs.getString("hanguponpolarityswitch"));
				ret.setRingtimeout(rs.getString("ringtimeout"));
				ret.setPulsedial(rs.getString("pulsedial"));
				ret.setNationalprefix(rs.getString("nationalprefix"));
				ret.setInternationalprefix(rs.getString("internationalprefix"));
				ret.setPointtopointnumberformat(rs.getString("pointtopointnumberformat"));
				ret.setPointtomultipointnumberformat(rs.getString("pointtomultipointnumberformat"));
				ret.setNpRegex(rs.getString("npregex"));
				ret.setOpTc(rs.getBoolean("optc"));
			}
		} catch (SQLException e) {
			log.error("getCountryDefaultISDNBeanForCountrycode", e);
		}

		return ret;
	}

	/**
	 * Returns the lineconf for a SIP provider.
	 */
	public String getLineconfForSipProviderId(int sipProviderId) {
		// Stays "" when the provider does not exist. A row whose lineconf is NULL yields null
		// instead.
		String ret = "";
		String sql = "SELECT lineconf FROM sipprovider WHERE id = ?";
		try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setInt(1, sipProviderId);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				ret = rs.getString("lineconf");
			}
		} catch (SQLException e) {
			log.error("getLineconfForSipProviderId", e);
		}
		return ret;
	}

	/**
	 * Return the number of configured ISDN slots, valid with ISDN configurations.
	 * 
	 * @param isPtmP is it a ptmp configuration (true) or a ptp configuration (false)
	 * @param isNT is it a NT configuration (true) or a TE configuration (false) 
	 * @return number of found ISDN configurations
	 */
	public int getNumberOfConfiguredISDNSlots(boolean isPtmP, boolean isNT) {
		// Stays 0 when the query fails, so an error looks the same as having no slots.
		int ret = 0;

		// Only active devices whose vendor reports exactly 3 channels are counted here. The S2M
		// count below takes those with more than 3, so no device falls into both counts.
		String sql = "SELECT count(*) AS num FROM deviceconfig AS pc JOIN lineconfiguration AS lc ON lc.id = pc.lineconfigurationid " + "JOIN devicebuildin AS pb ON pb.id = pc.devicebuildinid "
				+ "JOIN devicevendor AS pv ON pv.id = pb.devicevendorid " + "WHERE pb.active = true AND pv.channels = 3 AND lc.connectiontype = ? AND zapataconf = ?";

		try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
			// Connection type 2 selects point-to-multipoint lines and 1 selects point-to-point
			// lines.
			pstmt.setInt(1, isPtmP ? 2 : 1);
			pstmt.setString(2, isNT ? "NT" : "TE");
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				ret = rs.getInt("num");
			}
		} catch (SQLException e) {
			log.error("getNumberOfConfiguredISDNSlots", e);
		}

		return ret;
	}

	/**
	 * Return the number of configured DAHDI/S2M slots, valid with S2M configurations.
	 * 
	 * @param isNT is it a NT configuration (true) or a TE configuration (false)
	 * @return number of found S2M configurations
	 */
	public int getNumberOfConfiguredS2MSlots(boolean isNT) {
		// Stays 0 on error, the same as having no slots. No connection type filter applies here,
		// only the NT or TE setting.
		int ret = 0;

		String sql = "SELECT count(*) AS num FROM deviceconfig AS pc JOIN lineconfiguration AS lc ON lc.id = pc.lineconfigurationid " + "JOIN devicebuildin AS pb ON pb.id = pc.devicebuildinid "
				+ "JOIN devicevendor AS pv ON pv.id = pb.devicevendorid " + "WHERE pb.active = true AND pv.channels > 3 AND zapataconf = ?";

		try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setString(1, isNT ? "NT" : "TE");
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				ret = rs.getInt("num");
			}
		} catch (SQLException e) {
			log.error("getNumberOfConfiguredS2MSlots", e);
		}

		return ret;
	}

	private List<String> extractExtentionsFromEmergencyUnits(List<EmergencyUnit> toSave) {
		// Duplicate numbers are dropped and the first occurrence keeps its place. For example,
		// [12, 13, 12] becomes [12, 13].
		return toSave.stream().map(EmergencyUnit::getNumber).distinct().collect(Collectors.toCollection(LinkedList::new));
	}

	/**
	 * Editable locations are deleted first; the others are kept. The number ids are read from
	 * etcassignment, so every number must be restored or deleted before the assignment rows are
	 * removed. Reversing the last two steps would leave nothing to iterate.
	 */
	private void clearEtcConfiguration(Connection con, Set<Integer> removedEmergencyNumbers) throws SQLException {
		String clearLocations = "delete from etclocation where editable = true";
		String numberIds = "select distinct numberid from etcassignment";
		String clearAssignments = "delete from etcassignment";

		try (PreparedStatement locations = con.prepareStatement(clearLocations)) {
			locations.execute();
		}
		try (PreparedStatement settings = con.prepareStatement(numberIds)) {
			// DISTINCT means a number assigned several times is restored or deleted only once.
			ResultSet rs = settings.executeQuery();
			while (rs.next()) {
				int telephonenumberId = rs.getInt(1);
				restoreOrDeleteTelephoneNumber(telephonenumberId, con);
			}
		}
		try (PreparedStatement assignments = con.prepareStatement(clearAssignments)) {
			assignments.execute();
		}
	}

	/**
	 * Runs on the caller's connection. Returns null when no telephone number has this id.
	 */
	String getExtentionForPhoneNumberIdImpl(int phoneNumberId, Connection con) throws SQLException {
		String sql = "SELECT extention FROM telephonenumber WHERE id = ?";
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, phoneNumberId);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getString("extention");
			}
		}
		return null;
	}

	/**
	 * Scans every number block and returns the first whose extensions contain the number's
	 * extension. Returns null when none fits.
	 */
	NumberBlockBean getNumberblockBeanForPhoneNumberId(int id, Connection con) throws SQLException {
		String sql = "SELECT id, lid, exitcode, countrycode, localareacode, trunknumber, type, startvalue, endvalue FROM numberblocks";

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			//Try to find fitting number block
			String extention = getExtentionForPhoneNumberIdImpl(id, con);

			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				NumberBlockBean nb = new NumberBlockBean(rs.getInt("id"));
				nb.setLineConfigurationId(rs.getInt("lid"));

				nb.setExitcode(rs.getString("exitcode"));
				nb.setCountrycode(rs.getString("countrycode"));
				nb.setLocalareacode(rs.getString("localareacode"));
				nb.setTrunkNumber(rs.getString("trunknumber"));
				nb.setNumberBlockType(NumberBlockBean.NumberblockType.getTypeForId(rs.getInt("type")));
				// Only plain NUMBERBLOCK entries carry a start and end value. Other types keep
				// their range unset.
				if (nb.getNumberBlockType() == NumberBlockBean.NumberblockType.NUMBERBLOCK) {
					nb.setNumbersFrom(rs.getString("startvalue"));
					nb.setNumbersTo(rs.getString("endvalue"));
				}

				Set<String> extentions = nb.getExtentions();
				// The remote-user check does not depend on the current block. If it is true, the
				// first block read is returned whatever its range.
				if (extentions.contains(extention) || isExtentionGivenToRemoteUser(extention, con)) {
					// Contained numbers are loaded for every extension of the block, using the
					// block's own exit, country and local area code.
					ArrayList<PhoneNumberBeanLite> phoneNumberBeans = getPhoneNumberBeansForExtentionsImpl(nb.getExitcode(), nb.getCountrycode(), nb.getLocalareacode(), extentions, con);
					nb.setContainedNumbers(phoneNumberBeans);
					return nb;
				}
			}
		}
		return null;
	}

	boolean isExtentionGivenToRemoteUser(String extention, Connection con) throws SQLException {
		String sql = "SELECT siteuuid,internalnumber FROM remote_account";
		try (PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String siteUUID = rs.getString("siteuuid");
				String prefix = federationHandler.getPrefix4Site(siteUUID);
				// A remote extension is the site's prefix followed by the internal number. For
				// example, prefix "8" and internal number "12" match "812".
				if (extention.equals(prefix + rs.getString("internalnumber"))) {
					return true;
				}
			}
		}
		return false;
	}
}
