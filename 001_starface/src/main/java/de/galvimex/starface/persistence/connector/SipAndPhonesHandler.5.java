package de.galvimex.starface.persistence.connector;

import com.google.common.base.Verify;
import de.starface.core.asterisk.config.PhoneUtils;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.security.EncryptionComponent;
import de.galvimex.starface.beans.PreparedStatementExpression;
import de.galvimex.starface.config.phone.forms.PhoneListBean;
import de.galvimex.starface.persistence.databean.config.phone.PhoneConfigBean;
import de.galvimex.starface.phonesetup.autoprov.AutoprovisioningPropertyKeys;
import de.galvimex.starface.util.CATFormatter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class SipAndPhonesHandler extends DatabaseHandlerAbstract {
	@ComponentField
	PhoneUtils phoneUtils;

	@ComponentField
	EncryptionComponent encryptionComponent;

	/**
	 * Returns null for negative ids, when no row matches, and on a SQLException. s.id equals the
	 * parameter, so at most one row is read.
	 */
	public PhoneConfigBean getPhoneConfigForSipAccountId(int sipAccountId) {
		if (sipAccountId < 0) {
			return null;
		}

		String sql = "SELECT p.id as pid,p.phoneid as pphoneid,s.id as sipid,p.host as phost,p.mac as pmac, " +
				"p.serverAddress as pserver,p.username as pusername," +
				"p.password as ppassword,s.username as sipusername,s.secret as sipsecret,p.modified as pmodified, " +
				"p.lastfirmware as lastfirmware, p.location as location, p.allowmultiuserlogin as allowmultiuserlogin, " +
				"p.lastprovisioning as lastprovisioning, s.ipui as ipui " +
				"FROM phoneconfig p " +
				"JOIN sipaccount s ON p.id=s.phoneconfigid " +
				"WHERE s.id=? ORDER BY s.id LIMIT 1";
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql)) {
			PhoneConfigBean ret = null;
			stmt.setInt(1, sipAccountId);
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
				ret = readPhoneConfigBeanFrom(rs);
			return ret;
		} catch (SQLException e) {
			log.error("getPhoneConfig", e);
		}
		return null;
	}

	/**
	 * The LEFT JOIN keeps phone configs without a SIP account; their sipid reads as 0. A phone
	 * config with several accounts gives one bean per account. On a SQLException an empty list is
	 * returned, never a partial one.
	 */
	@Nonnull
	public List<PhoneConfigBean> getPhoneConfigForPhoneId(int phoneid) {
		ArrayList<PhoneConfigBean> ret = new ArrayList<>();
		String sql =
				"SELECT pc.id AS pid, pc.host AS phost, phoneid AS pphoneid, pc.mac AS pmac, serverAddress AS pserver, modified AS pmodified, "
						+ "pc.username AS pusername, pc.password AS ppassword, sa.id AS sipid, sa.username AS sipusername, sa.secret AS sipsecret, pc.lastfirmware AS lastfirmware, pc.lastprovisioning AS lastprovisioning, pc.location AS location, pc.allowmultiuserlogin as allowmultiuserlogin, sa.ipui AS ipui "
						+ "FROM phoneconfig pc " + "LEFT JOIN sipaccount sa ON sa.phoneconfigid=pc.id " + "WHERE pc.phoneid = ?";
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setInt(1, phoneid);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					PhoneConfigBean b = readPhoneConfigBeanFrom(rs);
					ret.add(b);
				}
			}
			return ret;
		} catch (SQLException e) {
			log.error("getPhoneConfigForPhoneId", e);
		}
		return Collections.emptyList();
	}

	/**
	 * The inner joins list only types that have at least one phone config with a SIP account. On a
	 * SQLException the names read so far are returned.
	 */
	public List<String> getPhoneTypeNamesConfiguredOnPbx() {
		List<String> results = new ArrayList<>();

		String
				sql =
				"SELECT DISTINCT name from phonedefaultsip pdb JOIN phoneconfig pc on pdb.id=pc.phoneid JOIN sipaccount sa on pc.id = sa.phoneconfigid";
		try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				results.add(rs.getString("name"));
			}
		} catch (SQLException e) {
			log.error("Could not determine configured PhoneTypes", e);
		}
		return results;
	}

	/**
	 * Same row shape and empty-on-error rule as getPhoneConfigForPhoneId, over all phone configs.
	 */
	public List<PhoneConfigBean> getAllPhoneConfigs() {
		ArrayList<PhoneConfigBean> ret = new ArrayList<>();
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(
						"SELECT pc.id AS pid, pc.host AS phost, phoneid AS pphoneid, pc.mac AS pmac, serverAddress AS pserver, modified AS pmodified, " +
								"pc.username AS pusername, pc.password AS ppassword, sa.id AS sipid, sa.username AS sipusername, sa.secret AS sipsecret, pc.lastfirmware AS lastfirmware, pc.lastprovisioning AS lastprovisioning, pc.location AS location, pc.allowmultiuserlogin as allowmultiuserlogin, sa.ipui AS ipui "
								+ "FROM phoneconfig pc " + "LEFT JOIN sipaccount sa ON sa.phoneconfigid=pc.id")) {
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				PhoneConfigBean b = readPhoneConfigBeanFrom(rs);
				ret.add(b);
			}
			return ret;
		} catch (SQLException e) {
			log.error("getAllPhoneConfigs", e);
		}
		return Collections.emptyList();
	}

	/**
	 * Expects the column aliases of the selects above. The MAC is normalized here, unlike in
	 * getPhoneConfigForWhereClause. Numeric and boolean columns read as 0 or false when NULL.
	 */
	private PhoneConfigBean readPhoneConfigBeanFrom(ResultSet rs) throws SQLException {
		PhoneConfigBean b = new PhoneConfigBean();
		b.setId(rs.getInt("pid"));
		b.setPhoneDefaultId(rs.getInt("pphoneid"));
		b.setSipAccountId(rs.getInt("sipid"));
		b.setHost(rs.getString("phost"));
		b.setMac(CATFormatter.formatMacPlain(rs.getString("pmac")));
		b.setServerAddress(rs.getString("pserver"));
		b.setAccountPassword(encryptionComponent.decryptAes(rs.getString("sipsecret")));

		b.setAccountUsername(rs.getString("sipusername"));
		b.setPhoneUsername(rs.getString("pusername"));
		b.setPhonePassword(rs.getString("ppassword"));
		b.setModified(rs.getLong("pmodified"));
		b.setLastfirmware(rs.getString("lastfirmware"));
		b.setLastprovisioning(rs.getTimestamp("lastprovisioning"));
		b.setLocation(rs.getInt("location"));
		b.setAllowMultiUserLogin(rs.getBoolean("allowmultiuserlogin"));
		b.setIpui(rs.getString("ipui"));
		return b;
	}

	/**
	 * Überlicherweise sollte mit der Suche nach SIP Usernamen nur max 1 Treffer kommen. Zurückgegeben wird einer der
	 * Treffer oder null.
	 *
	 * @param sipUserName
	 */
	public PhoneConfigBean getPhoneConfigforSipUserName(String sipUserName) {
		if (StringUtils.isBlank(sipUserName))
			return null;

		HashMap<Integer, PhoneConfigBean> map = getPhoneConfigForWhereClause("sa.username LIKE ?", Optional.of(sipUserName),
				Optional.empty());
		if (!map.isEmpty())
			return new ArrayList<>(map.values()).get(0);
		return null;
	}

	/**
	 * Überlicherweise sollte mit der Suche nach Mac Adresse nur max 1 Treffer kommen. Nichts desto trotz geben wir als
	 * HashMap mit der Position als key zurück.
	 *
	 * @param mac
	 */
	public HashMap<Integer, PhoneConfigBean> getPhoneConfigForMac(String mac) {
		// The MAC is normalized before the blank check; the literal "unknown" yields an empty map
		// without a query.
		mac = CATFormatter.formatMacPlain(mac);

		if (StringUtils.isBlank(mac) || StringUtils.equals(mac, "unknown"))
			return new HashMap<>();
		// upper() on both sides makes the match case-insensitive.
		return getPhoneConfigForWhereClause("upper(mac)=upper(?)", Optional.of(mac), Optional.empty());
	}

	/**
	 * MACs are returned as stored, not normalized; the list is empty on no match and partial on
	 * error.
	 */
	public List<String> getMacAddressesForPhoneDefaultId(int id) {
		List<String> macs = new ArrayList<>();
		String sql = "SELECT mac FROM phoneconfig WHERE phoneid=?";
		try (Connection con = getConnection();
				PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					macs.add(rs.getString("mac"));
				}
			}
		} catch (SQLException e) {
			log.error("Error while fetching mac addresses from phoneConfig for phoneDefaultId {}", id, e);
		}

		return macs;
	}

	/**
	 * The pair is (phoneid, location), the reverse of the select order. The first matching row
	 * wins; no match or an error gives (0, 0).
	 */
	public Pair<Integer, Integer> getPhoneIdAndLocation(String username) {
		String sql =
				"select pc.location,pc.phoneid from sipaccount sa join phoneconfig pc on sa.phoneconfigid=pc.id where sa.username=?";
		try (Connection con = getConnection();
				PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, username);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return Pair.of(rs.getInt("phoneId"), rs.getInt("location"));
				}
			}
		} catch (SQLException e) {
			log.error("Error while fetching location and phoneid " + username, e);
		}
		return Pair.of(0, 0);
	}

	/**
	 * Runs the shared select with the given WHERE fragment, which is appended verbatim, so it must
	 * be a fixed SQL fragment with at most one placeholder. Only one parameter is bound; if both
	 * are present the string wins. The map is keyed by SIP account position, so rows sharing a
	 * position overwrite earlier ones, and phone configs without a SIP account (LEFT JOIN) land on
	 * position 0.
	 */
	private HashMap<Integer, PhoneConfigBean> getPhoneConfigForWhereClause(String where, Optional<String> stringParameterOpt,
			Optional<Integer> integerParameterOpt) {
		HashMap<Integer, PhoneConfigBean> ret = new HashMap<>();

		// A placeholder with no parameter fails here with a VerifyException instead of a
		// SQLException at execution time.
		if (StringUtils.contains(where, "?"))
			Verify.verify(stringParameterOpt.isPresent() || integerParameterOpt.isPresent());

		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(
						"SELECT pc.mac as mac, pc.id as pcid ,phoneid,pc.host as pchost,serverAddress, modified, "
								+ "pc.username as pcusername, pc.password as pcpassword, sa.id as said, sa.transport as transport, "
								+ "sa.encryption as encryption, sa.username as sausername, sa.position as position, sa.secret as sasecret, pc.lastfirmware as lastfirmware, "
								+ "pc.lastprovisioning as lastprovisioning, pc.location as location, pc.allowmultiuserlogin as allowmultiuserlogin, sa.ipui as ipui "
								+ "FROM phoneconfig pc " + "LEFT JOIN sipaccount sa ON sa.phoneconfigid=pc.id " + "WHERE " + where)) {

			int parameterIndex = 1;
			if (stringParameterOpt.isPresent()) {
				stmt.setString(parameterIndex, stringParameterOpt.get());
			} else if (integerParameterOpt.isPresent()) {
				stmt.setInt(parameterIndex, integerParameterOpt.get());
			}

			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				PhoneConfigBean b = new PhoneConfigBean();
				b.setMac(rs.getString("mac"));
				b.setId(rs.getInt("pcid"));
				b.setPhoneDefaultId(rs.getInt("phoneid"));
				b.setHost(rs.getString("pchost"));
				b.setServerAddress(rs.getString("serverAddress"));
				b.setModified(rs.getLong("modified"));
				b.setPhoneUsername(rs.getString("pcusername"));
				b.setPhonePassword(rs.getString("pcpassword"));
				b.setSipAccountId(rs.getInt("said"));
				b.setAccountUsername(rs.getString("sausername"));
				b.setAccountPassword(encryptionComponent.decryptAes(rs.getString("sasecret")));
				b.setLastfirmware(rs.getString("lastfirmware"));
				b.setLastprovisioning(rs.getTimestamp("lastprovisioning"));
				b.setPosition(rs.getInt("position"));
				b.setLocation(rs.getInt("location"));
				b.setAllowMultiUserLogin(rs.getBoolean("allowmultiuserlogin"));
				b.setCallEncryption(
						phoneUtils.isCallEncryptedBySipAccount(rs.getString("transport"), rs.getString("encryption")));
				b.setIpui(rs.getString("ipui"));
				// getInt returns 0 for a NULL position, so every row without a SIP account
				// collapses into key 0.
				ret.put(b.getPosition(), b);
			}
			return ret;
		} catch (SQLException e) {
			String result = stringParameterOpt.orElseGet(() -> String.valueOf(integerParameterOpt.get()));
			log.error("getPhoneConfigForWhereClause(\"{}\", \"{}\"", where, result, e);
		}
		return new HashMap<>();
	}

	public List<String> getAllConfiguredIpuis() {
		List<String> list = new ArrayList<>();
		String sql = "SELECT ipui from sipaccount";

		try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
			while (rs.next())
				list.add(rs.getString("ipui"));
		} catch (SQLException e) {
			log.error("getAllConfiguredIpuis: ", e);
		}
		return list;

	}

	/**
	 * @return a list of available phone configurations on the PBX.
	 */
	public List<PhoneListBean> getPhoneList() {
		List<PhoneListBean> phoneList = new ArrayList<>();
		String sql =
				"SELECT DISTINCT pc.id, pc.lastfirmware ,pd.name, pd.id as phonetypeid, sa.username, pc.mac, pc.host, pc.serveraddress, sa.ipui " +
						"FROM phoneconfig pc " + "LEFT JOIN phonedefaultsip pd ON pc.phoneid=pd.id " +
						"JOIN sipaccount sa ON pc.id=sa.phoneconfigid ";
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql);
				ResultSet resultSet = stmt.executeQuery()) {
			while (resultSet.next()) {
				PhoneListBean phoneBean = createPhoneListBean(resultSet);
				phoneList.add(phoneBean);
			}
		} catch (SQLException e) {
			log.error("Unable to execute SQL query", e);
		}
		return phoneList;
	}

	/**
	 * Returns all Phones for a given user
	 *
	 * @param accountId
	 */
	public List<PhoneListBean> getPhonesForUser(int accountId) {
		List<PhoneListBean> list = new ArrayList<>();
		String sql =
				"SELECT distinct t.id,  p.lastfirmware, p.host, p.mac, pds.name, p.serveraddress, s.username, s.suspended, s.ipui, pds.id as phonetypeid" +
						" FROM telephone t " +
						"JOIN sipaccount s ON replace(t.telephone, 'SIP/','') = s.username " +
						"JOIN phoneconfig p ON s.phoneconfigid = p.id " +
						"JOIN phonedefaultsip pds ON pds.id = p.phoneid " +
						"JOIN telephonenumber2telephone t2t ON t2t.telephoneid = t.id " +
						"WHERE t2t.useraccountid = ?";
		try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, accountId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				PhoneListBean plb = new PhoneListBean();

				plb.setPhoneTypeId(rs.getInt("phonetypeid"));
				plb.setId(rs.getInt("id"));
				plb.setIp(rs.getString("host"));
				plb.setName(rs.getString("name"));
				plb.setProvisioningStatus(null);
				plb.setServerAddress(rs.getString("serveraddress"));
				plb.setSipname(rs.getString("username"));
				plb.setSuspended(rs.getBoolean("suspended"));
				plb.setUserList(Collections.emptyList());
				plb.setIpui(rs.getString("ipui"));
				plb.setMac(rs.getString("mac"));
				plb.setFirmware(rs.getString("lastfirmware"));

				list.add(plb);
			}
		} catch (SQLException e) {
			log.error("getPhonesForUser: Could not get PhoneListBeans for phones of user {}", accountId, e);
		}
		return list;
	}

	/**
	 * Returns all Phones for given telephoneIds
	 *
	 * @param telephoneIds
	 */
	public List<PhoneListBean> getPhoneListBeansForTelephoneIds(List<Integer> telephoneIds) {
		List<PhoneListBean> list = new ArrayList<>();
		String sql =
				"SELECT distinct t.id, p.host,  p.lastfirmware, p.mac, pds.name, p.serveraddress, s.username, s.suspended, s.ipui, pds.id as phonetypeid" +
						" FROM telephone t JOIN sipaccount s ON replace(t.telephone, 'SIP/','') = s.username " +
						"JOIN phoneconfig p ON s.phoneconfigid = p.id " +
						"JOIN phonedefaultsip pds ON pds.id = p.phoneid " +
						"JOIN telephonenumber2telephone t2t ON t2t.telephoneid = t.id " +
						"WHERE t.id = ?";
		try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (Integer telephoneId : telephoneIds) {
				ps.setInt(1, telephoneId);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					PhoneListBean plb = new PhoneListBean();

					plb.setPhoneTypeId(rs.getInt("phonetypeid"));
					plb.setId(rs.getInt("id"));
					plb.setIp(rs.getString("host"));
					plb.setName(rs.getString("name"));
					plb.setProvisioningStatus(null);
					plb.setServerAddress(rs.getString("serveraddress"));
					plb.setSipname(rs.getString("username"));
					plb.setSuspended(rs.getBoolean("suspended"));
					plb.setUserList(Collections.emptyList());
					plb.setIpui(rs.getString("ipui"));
					plb.setMac(rs.getString("mac"));
					plb.setFirmware(rs.getString("lastfirmware"));

					list.add(plb);
				}
			}

		} catch (SQLException e) {
			log.error("getPhoneListBeansForTelephoneIds: Could not get PhoneListBeans for telephoneIds {}", telephoneIds, e);
		}
		return list;
	}

	/**
	 * One row comes back per assigned user, but rows are gathered in sipAccountID2phone and the
	 * result follows HashMap order, not SQL order. On a SQLException the beans collected so far
	 * are still returned.
	 */
	public List<PhoneListBean> getPhoneListWithAssignedUser(String searchTerm, String rangeFromTo) {
		Map<Integer, PhoneListBean> sipAccountID2phone = new HashMap<>();
		String sql =
				"SELECT DISTINCT pc.id,  pc.lastfirmware, pc.phoneid, sa.id as sipaccountid, pd.name, pd.id as phonetypeid, sa.username, pc.host, pc.mac, pc.serveraddress, p.firstname, p.familyname, p.accountid, sa.ipui FROM "
						+ "phoneconfig pc LEFT JOIN phonedefaultsip pd ON pc.phoneid=pd.id JOIN sipaccount sa ON pc.id=sa.phoneconfigid " +
						"LEFT JOIN (SELECT p.firstname, p.familyname, p.accountid, t.telephone FROM person p INNER JOIN telephonenumber2telephone t2t ON p.accountid=t2t.useraccountid " +
						"LEFT JOIN telephone t ON t2t.telephoneid=t.id) as p ON p.telephone = ('SIP/'||sa.username) " +
						"WHERE lower(pd.name) SIMILAR TO ? AND (pd.name || sa.username || pc.host ) ILIKE ? OR (p.familyname || p.firstname) ILIKE ? ";
		PreparedStatementExpression pstmtExpression = new PreparedStatementExpression(searchTerm, rangeFromTo);

		try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setString(1, pstmtExpression.getAlphabeticRange());
			pstmt.setString(2, pstmtExpression.getSearchTerm());
			pstmt.setString(3, pstmtExpression.getSearchTerm());
			Map<String, Boolean> snomDectMac2OnlineState = new HashMap<>();
			List<PhoneListBean> snomDectBaseBeans = new ArrayList<>();
			ResultSet resultSet = pstmt.executeQuery();
			while (resultSet.next()) {
				PhoneListBean phoneBean = getOrCreatePhoneListBean(resultSet, sipAccountID2phone);
				phoneBean.setOnline(isPeerConnected(phoneBean.getSipname()));
				aggregateSnomDectOnlineState(snomDectMac2OnlineState, snomDectBaseBeans, phoneBean);
				int sipaccountId = resultSet.getInt("sipaccountid");
				// The open connection is reused for the per-row lookups.
				phoneBean.setSuspended(isSipAccountSuspendedForId(sipaccountId, con));
				addAssignedUser(resultSet, phoneBean);
				phoneBean.setProvisioningStatus(
						getAutoprovisioningProperties(sipaccountId, con).get(AutoprovisioningPropertyKeys.SIP_CREDENTIALS_PROVISIONING_WINDOW.getKey()));
			}
			// Base online state is set only after the loop, because it is aggregated across all
			// rows.
			setSnomDectBaseOnlineState(snomDectMac2OnlineState, snomDectBaseBeans);
		} catch (SQLException e) {
			log.error("Unable to execute SQL query", e);
		}
		return new ArrayList<>(sipAccountID2phone.values());
	}

	private void setSnomDectBaseOnlineState(Map<String, Boolean> snomDectMac2OnlineState, List<PhoneListBean> snomDectBaseBeans) {
		// A base with no aggregated entry counts as offline; computeIfAbsent also stores that
		// false.
		snomDectBaseBeans.forEach(dectBase -> dectBase.setOnline(snomDectMac2OnlineState.computeIfAbsent(dectBase.getMac(), b -> false)));
	}

}
