package de.galvimex.starface.persistence.connector;

import de.galvimex.starface.helpers.network.NetworkConfigurationComponent;
import de.galvimex.starface.persistence.databean.config.line.ProviderDefaultSipBean;
import de.galvimex.starface.persistence.databean.config.line.SipProviderBean;
import de.galvimex.starface.persistence.databean.config.line.SppmsProviderConfigBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WireSettingsHandler extends DatabaseHandlerAbstract {

	/**
	 * Log entries from this class are filed under the NetworkConfigurationComponent logger name,
	 * not under WireSettingsHandler.
	 */
	static final Logger log = LogManager.getLogger(NetworkConfigurationComponent.class);

	/**
	 * Updates the providerdefault from this bean, or inserts it if no entry with its id exists
	 */
	void updateProviderDefaultSipImpl(ProviderDefaultSipBean providerDefaultSipBean, Connection con) throws SQLException {
		//check if entry exists
		String sql = "SELECT id FROM providerdefaultsip WHERE id = ?";
		try (PreparedStatement pstmt = con.prepareStatement(sql)) {
			int providerDefaultSipId = providerDefaultSipBean.getProviderDefaultSipId();
			pstmt.setInt(1, providerDefaultSipId);
			// This ResultSet is closed when pstmt closes at the end of the try block, as JDBC
			// requires for a statement's result sets.
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				// There are 47 SET columns and then the WHERE id, so the id is bound at index 48.
				// The INSERT below uses a different order, so the two bind blocks cannot be copied
				// between branches unchanged.
				sql = "UPDATE providerdefaultsip SET providername=?, "
						+ "type=?, "
						+ "host=?, "
						+ "dtmfmode=?, "
						+ "callerid=?, "
						+ "callgroup=?, "
						+ "pickupgroup=?, "
						+ "language=?, "
						+ "permit=?, "
						+ "deny=?, "
						+ "authmode=?, "
						+ "auth=?, "
						+ "md5secret=?, "
						+ "canreinvite=?, "
						+ "nat=?, "
						+ "disallow=?, "
						+ "allow=?, "
						+ "insecure=?, "
						+ "trustrpid=?, "
						+ "progressinband=?, "
						+ "accountcode=?, "
						+ "mailbox=?, "
						+ "fromdomain=?, "
						+ "fromuser=?, "
						+ "mask=?, "
						+ "port=?, "
						+ "\"qualify\"=?, "
						+ "defaultip=?, "
						+ "rtptimeout=?, "
						+ "rtpholdtimeout=?, "
						+ "phonenumbertype=?, "
						+ "formatoutgoing=?, "
						+ "formatincoming=?, "
						+ "editable=?, "
						+ "echonumber=?, "
						+ "outboundproxy=?, "
						+ "multilinenumberparse=?, "
						+ "lineconf=?, "
						+ "transport=?, "
						+ "encryption=?, "
						+ "revision=?, "
						+ "formatdialednumber=?, "
						+ "contactheader=?, "
						+ "contactheadervalue=?, "
						+ "verified=?, "
						+ "writeresolvedhost=?, "
						+ "usecontactheaderonallmessages=? "
						+ "WHERE id=?";
				try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
					pstmt2.setString(1, providerDefaultSipBean.getProvidername());
					pstmt2.setString(2, providerDefaultSipBean.getType());
					pstmt2.setString(3, providerDefaultSipBean.getHost());
					pstmt2.setString(4, providerDefaultSipBean.getDtmfmode());
					pstmt2.setString(5, providerDefaultSipBean.getCallerid());
					pstmt2.setString(6, providerDefaultSipBean.getCallgroup());
					pstmt2.setString(7, providerDefaultSipBean.getPickupgroup());
					pstmt2.setString(8, providerDefaultSipBean.getLanguage());
					pstmt2.setString(9, providerDefaultSipBean.getPermit());
					pstmt2.setString(10, providerDefaultSipBean.getDeny());
					pstmt2.setString(11, providerDefaultSipBean.getAuthmode());
					pstmt2.setString(12, providerDefaultSipBean.getAuth());
					pstmt2.setString(13, providerDefaultSipBean.getMd5secret());
					pstmt2.setString(14, providerDefaultSipBean.getCanreinvite());
					pstmt2.setString(15, providerDefaultSipBean.getNat());
					pstmt2.setString(16, providerDefaultSipBean.getDisallow());
					pstmt2.setString(17, providerDefaultSipBean.getAllow());
					pstmt2.setString(18, providerDefaultSipBean.getInsecure());
					pstmt2.setString(19, providerDefaultSipBean.getTrustrpid());
					pstmt2.setString(20, providerDefaultSipBean.getProgressinband());
					pstmt2.setString(21, providerDefaultSipBean.getAccountcode());
					pstmt2.setString(22, providerDefaultSipBean.getMailbox());
					pstmt2.setString(23, providerDefaultSipBean.getFromdomain());
					pstmt2.setString(24, providerDefaultSipBean.getFromuser());
					pstmt2.setString(25, providerDefaultSipBean.getMask());
					pstmt2.setString(26, providerDefaultSipBean.getPort());
					pstmt2.setString(27, providerDefaultSipBean.getQualify());
					pstmt2.setString(28, providerDefaultSipBean.getDefaultip());
					pstmt2.setString(29, providerDefaultSipBean.getRtptimeout());
					pstmt2.setString(30, providerDefaultSipBean.getRtpholdtimeout());
					pstmt2.setString(31, providerDefaultSipBean.getPhonenumbertype());
					pstmt2.setString(32, providerDefaultSipBean.getFormatoutgoing());
					pstmt2.setString(33, providerDefaultSipBean.getFormatincoming());
					pstmt2.setBoolean(34, providerDefaultSipBean.getEditable());
					pstmt2.setString(35, providerDefaultSipBean.getEchonumber());
					pstmt2.setString(36, providerDefaultSipBean.getOutboundproxy());
					pstmt2.setBoolean(37, providerDefaultSipBean.isMultilinenumberparse());
					pstmt2.setString(38, providerDefaultSipBean.getLineconf());
					pstmt2.setString(39, providerDefaultSipBean.getTransport());
					pstmt2.setString(40, providerDefaultSipBean.getEncryption());
					pstmt2.setInt(41, providerDefaultSipBean.getRevision());
					pstmt2.setString(42, providerDefaultSipBean.getFormatdialednumber());
					pstmt2.setString(43, providerDefaultSipBean.getContactheader());
					pstmt2.setString(44, providerDefaultSipBean.getContactheadervalue());
					pstmt2.setBoolean(45, providerDefaultSipBean.isVerified());
					pstmt2.setBoolean(46, providerDefaultSipBean.isWriteresolvedhost());
					pstmt2.setBoolean(47, providerDefaultSipBean.getUsecontactheaderonallmessages());

					// This binds the WHERE id. It must stay the last index while id is the last
					// placeholder in the UPDATE text.
					pstmt2.setInt(48, providerDefaultSipBean.getProviderDefaultSipId());
					pstmt2.executeUpdate();
				}
			} else {
				// The id column sits between revision and formatdialednumber here, unlike the
				// UPDATE where it is last. Each bind index below must follow this column list: 48
				// columns and 10+10+10+18 = 48 placeholders.
				sql = "INSERT INTO providerdefaultsip (providername, "
						+ "type, "
						+ "host, "
						+ "dtmfmode, "
						+ "callerid, "
						+ "callgroup, "
						+ "pickupgroup, "
						+ "language, "
						+ "permit, "
						+ "deny, "
						+ "authmode, "
						+ "auth, "
						+ "md5secret, "
						+ "canreinvite, "
						+ "nat, "
						+ "disallow, "
						+ "allow, "
						+ "insecure, "
						+ "trustrpid, "
						+ "progressinband, "
						+ "accountcode, "
						+ "mailbox, "
						+ "fromdomain, "
						+ "fromuser, "
						+ "mask, "
						+ "port, "
						+ "\"qualify\", "
						+ "defaultip, "
						+ "rtptimeout, "
						+ "rtpholdtimeout, "
						+ "phonenumbertype, "
						+ "formatoutgoing, "
						+ "formatincoming, "
						+ "editable, "
						+ "echonumber, "
						+ "outboundproxy, "
						+ "multilinenumberparse, "
						+ "lineconf, "
						+ "transport, "
						+ "encryption, "
						+ "revision, "
						+ "id, "
						+ "formatdialednumber, "
						+ "contactheader, "
						+ "contactheadervalue, "
						+ "verified, "
						+ "writeresolvedhost, "
						+ "usecontactheaderonallmessages) VALUES (?,?,?,?,?,?,?,?,?,?, "
						+ "?,?,?,?,?,?,?,?,?,?, "
						+ "?,?,?,?,?,?,?,?,?,?, "
						+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";

				try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
					pstmt2.setString(1, providerDefaultSipBean.getProvidername());
					pstmt2.setString(2, providerDefaultSipBean.getType());
					pstmt2.setString(3, providerDefaultSipBean.getHost());
					pstmt2.setString(4, providerDefaultSipBean.getDtmfmode());
					pstmt2.setString(5, providerDefaultSipBean.getCallerid());
					pstmt2.setString(6, providerDefaultSipBean.getCallgroup());
					pstmt2.setString(7, providerDefaultSipBean.getPickupgroup());
					pstmt2.setString(8, providerDefaultSipBean.getLanguage());
					pstmt2.setString(9, providerDefaultSipBean.getPermit());
					pstmt2.setString(10, providerDefaultSipBean.getDeny());
					pstmt2.setString(11, providerDefaultSipBean.getAuthmode());
					pstmt2.setString(12, providerDefaultSipBean.getAuth());
					pstmt2.setString(13, providerDefaultSipBean.getMd5secret());
					pstmt2.setString(14, providerDefaultSipBean.getCanreinvite());
					pstmt2.setString(15, providerDefaultSipBean.getNat());
					pstmt2.setString(16, providerDefaultSipBean.getDisallow());
					pstmt2.setString(17, providerDefaultSipBean.getAllow());
					pstmt2.setString(18, providerDefaultSipBean.getInsecure());
					pstmt2.setString(19, providerDefaultSipBean.getTrustrpid());
					pstmt2.setString(20, providerDefaultSipBean.getProgressinband());
					pstmt2.setString(21, providerDefaultSipBean.getAccountcode());
					pstmt2.setString(22, providerDefaultSipBean.getMailbox());
					pstmt2.setString(23, providerDefaultSipBean.getFromdomain());
					pstmt2.setString(24, providerDefaultSipBean.getFromuser());
					pstmt2.setString(25, providerDefaultSipBean.getMask());
					pstmt2.setString(26, providerDefaultSipBean.getPort());
					pstmt2.setString(27, providerDefaultSipBean.getQualify());
					pstmt2.setString(28, providerDefaultSipBean.getDefaultip());
					pstmt2.setString(29, providerDefaultSipBean.getRtptimeout());
					pstmt2.setString(30, providerDefaultSipBean.getRtpholdtimeout());
					pstmt2.setString(31, providerDefaultSipBean.getPhonenumbertype());
					pstmt2.setString(32, providerDefaultSipBean.getFormatoutgoing());
					pstmt2.setString(33, providerDefaultSipBean.getFormatincoming());
					pstmt2.setBoolean(34, providerDefaultSipBean.getEditable());
					pstmt2.setString(35, providerDefaultSipBean.getEchonumber());
					pstmt2.setString(36, providerDefaultSipBean.getOutboundproxy());
					pstmt2.setBoolean(37, providerDefaultSipBean.isMultilinenumberparse());
					pstmt2.setString(38, providerDefaultSipBean.getLineconf());
					pstmt2.setString(39, providerDefaultSipBean.getTransport());
					pstmt2.setString(40, providerDefaultSipBean.getEncryption());
					pstmt2.setInt(41, providerDefaultSipBean.getRevision());
					// Index 42 is the id because of its place in the INSERT column list. Moving a
					// column in the list shifts every index after it.
					pstmt2.setInt(42, providerDefaultSipBean.getProviderDefaultSipId());
					pstmt2.setString(43, providerDefaultSipBean.getFormatdialednumber());
					pstmt2.setString(44, providerDefaultSipBean.getContactheader());
					pstmt2.setString(45, providerDefaultSipBean.getContactheadervalue());
					pstmt2.setBoolean(46, providerDefaultSipBean.isVerified());
					pstmt2.setBoolean(47, providerDefaultSipBean.isWriteresolvedhost());
					pstmt2.setBoolean(48, providerDefaultSipBean.getUsecontactheaderonallmessages());
					pstmt2.executeUpdate();
				}
			}
		}

	}

	/**
	 * Returns the ProviderDefaults in the database
	 */
	public List<ProviderDefaultSipBean> getProviderDefaults() {
		List<ProviderDefaultSipBean> providerDefaults = new ArrayList<>();
		String sql = "SELECT "
				+ " id, "
				+ "providername, "
				+ "type, "
				+ "host, "
				+ "dtmfmode, "
				+ "callerid, "
				+ "callgroup, "
				+ "pickupgroup, "
				+ "language, "
				+ "permit, "
				+ "deny, "
				+ "authmode, "
				+ "auth, "
				+ "md5secret, "
				+ "canreinvite, "
				+ "nat, "
				+ "disallow, "
				+ "allow, "
				+ "insecure, "
				+ "trustrpid, "
				+ "progressinband, "
				+ "accountcode, "
				+ "mailbox, "
				+ "fromdomain, "
				+ "fromuser, "
				+ "mask, "
				+ "port, "
				+ "\"qualify\", "
				+ "defaultip, "
				+ "rtptimeout, "
				+ "rtpholdtimeout, "
				+ "phonenumbertype, "
				+ "formatoutgoing, "
				+ "formatincoming, "
				+ "editable, "
				+ "echonumber, "
				+ "outboundproxy, "
				+ "multilinenumberparse, "
				+ "lineconf, "
				+ "transport, "
				+ "encryption, "
				+ "revision, "
				+ "formatdialednumber, "
				+ "contactheader, "
				+ "contactheadervalue, "
				+ "verified, "
				+ "writeresolvedhost, "
				+ "usecontactheaderonallmessages "
				+ "FROM providerdefaultsip";
		// Opens and closes its own connection, unlike the Impl methods, which receive the caller's
		// connection.
		try (
				Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
			// Rows come back in no defined order because the query has no ORDER BY. For SQL NULL,
			// getInt yields 0 and getBoolean yields false.
			while (rs.next()) {
				ProviderDefaultSipBean pdb = new ProviderDefaultSipBean();
				pdb.setProviderDefaultSipId(rs.getInt("id"));
				pdb.setRevision(rs.getInt("revision"));
				pdb.setProvidername(rs.getString("providername"));
				pdb.setType(rs.getString("type"));
				pdb.setHost(rs.getString("host"));
				pdb.setDtmfmode(rs.getString("dtmfmode"));
				pdb.setCallerid(rs.getString("callerid"));
				pdb.setCallgroup(rs.getString("callgroup"));
				pdb.setPickupgroup(rs.getString("pickupgroup"));
				pdb.setLanguage(rs.getString("language"));
				pdb.setPermit(rs.getString("permit"));
				pdb.setDeny(rs.getString("deny"));
				pdb.setAuthmode(rs.getString("authmode"));
				pdb.setAuth(rs.getString("auth"));
				pdb.setMd5secret(rs.getString("md5secret"));
				pdb.setCanreinvite(rs.getString("canreinvite"));
				pdb.setNat(rs.getString("nat"));
				pdb.setDisallow(rs.getString("disallow"));
				pdb.setAllow(rs.getString("allow"));
				pdb.setInsecure(rs.getString("insecure"));
				pdb.setTrustrpid(rs.getString("trustrpid"));
				pdb.setProgressinband(rs.getString("progressinband"));
				pdb.setAccountcode(rs.getString("accountcode"));
				pdb.setMailbox(rs.getString("mailbox"));
				pdb.setFromdomain(rs.getString("fromdomain"));
				pdb.setFromuser(rs.getString("fromuser"));
				pdb.setMask(rs.getString("mask"));
				pdb.setPort(rs.getString("port"));
				// The column is double-quoted in the SQL but is read by its plain label.
				pdb.setQualify(rs.getString("qualify"));
				pdb.setDefaultip(rs.getString("defaultip"));
				pdb.setRtptimeout(rs.getString("rtptimeout"));
				pdb.setRtpholdtimeout(rs.getString("rtpholdtimeout"));
				pdb.setPhonenumbertype(rs.getString("phonenumbertype"));
				pdb.setFormatoutgoing(rs.getString("formatoutgoing"));
				pdb.setFormatincoming(rs.getString("formatincoming"));
				pdb.setEditable(rs.getBoolean("editable"));
				pdb.setEchonumber(rs.getString("echonumber"));
				pdb.setOutboundproxy(rs.getString("outboundproxy"));
				pdb.setMultilinenumberparse(rs.getBoolean("multilinenumberparse"));
				pdb.setLineconf(rs.getString("lineconf"));
				pdb.setTransport(rs.getString("transport"));
				pdb.setEncryption(rs.getString("encryption"));
				pdb.setFormatdialednumber(rs.getString("formatdialednumber"));
				pdb.setContactheader(rs.getString("contactheader"));
				pdb.setContactheadervalue(rs.getString("contactheadervalue"));
				pdb.setVerified(rs.getBoolean("verified"));
				pdb.setWriteresolvedhost(rs.getBoolean("writeresolvedhost"));
				pdb.setUsecontactheaderonallmessages(rs.getBoolean("usecontactheaderonallmessages"));
				providerDefaults.add(pdb);
			}
		} catch (SQLException e) {
			// On failure, the rows already read are kept. The result is empty or partial, never
			// null.
			log.error("getProviderDefaults", e);
		}
		return providerDefaults;
	}

	/**
	 * gets the SipProvider via the given id
	 */
	public SipProviderBean getSipProvider(int id) {
		try (Connection con = getConnection()) {
			return getSipProviderImpl(id, con);
		} catch (SQLException e) {
			log.error("getSipProvider", e);
		}
		// A failure returns a new empty SipProviderBean instead of null, so callers must not rely
		// on null to detect errors.
		return new SipProviderBean();
	}

	private void updateProviderSignallingFromSppmsProviderConfigBean(SppmsProviderConfigBean sppmsProviderConfigBean, Connection con) throws SQLException {
		List<SppmsProviderConfigBean.Signalling> signallingList = sppmsProviderConfigBean.getSignaling();
		// A null or empty list leaves the existing signalling rows untouched. Nothing is deleted.
		if (signallingList == null || signallingList.isEmpty()) {
			return;
		}
		// The provider's phonenumbertype is used as the signallingname key that groups these rows.
		String phonenumbertype = sppmsProviderConfigBean.getPhonenumbertype();
		// Deleting before inserting replaces the whole set for this name. Without it, repeated
		// updates would pile up old rows next to the new ones.
		deleteAllProviderSignallingsWithSignallingName(phonenumbertype, con);
		addAllProviderSignallings(phonenumbertype, signallingList, con);
	}

	private void deleteAllProviderSignallingsWithSignallingName(String signallingName, Connection con) throws SQLException {
		String sql = "DELETE FROM providersignalling WHERE signallingname = ?";
		try (PreparedStatement preparedStatement = con.prepareStatement(sql)) {
			preparedStatement.setString(1, signallingName);
			preparedStatement.execute();
		}
	}

	private void addAllProviderSignallings(String signallingName, List<SppmsProviderConfigBean.Signalling> signallingList, Connection con) throws SQLException {
		String sql = "INSERT INTO providersignalling (signallingname, key, value, anonymous, calldeflection, signalling) VALUES (?, ? , ? , ?, ?, ?)";
		try (PreparedStatement preparedStatement = con.prepareStatement(sql)) {
			// Set once outside the loop. A PreparedStatement keeps a bound value until it is
			// overwritten or cleared, so every row gets this name.
			preparedStatement.setString(1, signallingName);
			for (SppmsProviderConfigBean.Signalling signalling : signallingList) {
				preparedStatement.setString(2, signalling.getKey());
				preparedStatement.setString(3, signalling.getValue());
				preparedStatement.setBoolean(4, signalling.isAnonymous());
				preparedStatement.setBoolean(5, signalling.isCall_deflection());
				preparedStatement.setString(6, signalling.getSignaling());
				// One execute per entry. Duplicate entries in the list become separate inserts. A
				// failure partway leaves the earlier rows written unless the caller's transaction
				// rolls back.
				preparedStatement.execute();
			}
		}
	}

	private void updateNgnRouteFromSppmsProviderConfigBean(SppmsProviderConfigBean sppmsProviderConfigBean, Connection con) throws SQLException {
		// Only a sipprovider that is neither custom nor a system backup is matched. Anything else
		// yields -1.
		int sipProviderId = getSipProviderIdForDefault(con, sppmsProviderConfigBean.getProviderDefaultSipId());
		// With no matching provider, nothing is changed in ngnprovidersettings.
		if (sipProviderId <= 0) {
			log.warn("sipProviderId for providerDefaultId (" + sppmsProviderConfigBean.getProviderDefaultSipId() + " not found. Skipping ngn route update");
			return;
		}
		String ngnroute = sppmsProviderConfigBean.getNgnroute();
		// A null, empty or whitespace-only route removes the provider's setting instead of storing
		// a blank value.
		if (StringUtils.isBlank(ngnroute)) {
			String sql = "DELETE FROM ngnprovidersettings  WHERE providerid = ?";
			try (PreparedStatement preparedStatement = con.prepareStatement(sql)) {
				preparedStatement.setInt(1, sipProviderId);
				preparedStatement.execute();
			}
		} else {
			// The route is stored with a manual upsert: an UPDATE if a row for the provider
			// exists, otherwise an INSERT.
			String existsSql = "SELECT providerid FROM ngnprovidersettings WHERE providerid = ?";
			try (PreparedStatement existsPS = con.prepareStatement(existsSql)) {
				existsPS.setInt(1, sipProviderId);
				// Closed along with existsPS at the end of this try block.
				ResultSet existsRS = existsPS.executeQuery();
				if (existsRS.next()) {
					String updateSql = "UPDATE ngnprovidersettings SET ngnroute = ? where providerid = ?";
					try (PreparedStatement updatePS = con.prepareStatement(updateSql)) {
						updatePS.setString(1, ngnroute);
						updatePS.setInt(2, sipProviderId);
						updatePS.execute();
					}
				} else {
					String insertSql = "INSERT INTO ngnprovidersettings (providerid, ngnroute) VALUES (?, ?)";
					try (PreparedStatement insertPS = con.prepareStatement(insertSql)) {
						insertPS.setInt(1, sipProviderId);
						insertPS.setString(2, ngnroute);
						insertPS.execute();
					}
				}
			}
		}
	}

	/**
	 * Returns the id of the first matching row, or -1 if none matches. With several matches, the
	 * one returned is unspecified, because the query has no ORDER BY.
	 */
	private int getSipProviderIdForDefault(Connection con, int providerDefaultSipId) throws SQLException {
		String sql = "SELECT sipprovider.id FROM sipprovider WHERE providerdefaultsipid = ? AND custom = false AND systembackup = false";
		try (PreparedStatement preparedStatement = con.prepareStatement(sql);
		) {
			preparedStatement.setInt(1, providerDefaultSipId);
			ResultSet resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				return resultSet.getInt("id");
			}
			return -1;
		}
	}

}
