package de.galvimex.starface.persistence.connector;

import de.galvimex.starface.config.wire.forms.WireUnitBean;
import de.galvimex.starface.helpers.network.NetworkConfigurationComponent;
import de.galvimex.starface.persistence.databean.config.line.ProviderDefaultSipBean;
import de.galvimex.starface.persistence.databean.config.line.SppmsProviderConfigBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WireSettingsHandler extends DatabaseHandlerAbstract {



	/**
	 * The logger uses the NetworkConfigurationComponent category, so these messages appear under
	 * that name.
	 */
	static final Logger log = LogManager.getLogger(NetworkConfigurationComponent.class);

	/**
	 * For every non-custom, non-backup sipprovider row linked to this provider default, replaces
	 * that default's backup row with a copy of the row and then overwrites the row with the
	 * default's values. If no such row exists, a new one is inserted. The caller owns the
	 * connection, and this method never closes it.
	 */
	void updateSipProviderFromProviderDefaultSipImpl(ProviderDefaultSipBean providerDefaultSipBean, Connection con) throws SQLException {
		String sql;
		PreparedStatement pstmt;
		sql = "SELECT id, providerdefaultsipid FROM sipprovider "
			+ "WHERE providerdefaultsipid = ? AND custom = false AND systembackup = false";
		try (PreparedStatement pstmt1 = con.prepareStatement(sql)) {
			pstmt = pstmt1;
			int defaultId = providerDefaultSipBean.getProviderDefaultSipId();
			pstmt.setInt(1, defaultId);

			// Closing pstmt1 at the end of the try also closes this result set.
			ResultSet rs = pstmt.executeQuery();

			int count = 0;
			while(rs.next()) {
				count++;
				// The warning is logged once for each extra row, and every matching row is still
				// backed up and updated.
				if (count > 1) {
					log.warn("updateSipProviderFromProviderDefaultSipImpl: found multiple sipprovider (non-custom, non-systembackup) entries for providerdefaultsip with id " + defaultId);
				}
				int sipProviderId = rs.getInt("id");
				int providerdefaultsipId = rs.getInt("providerdefaultsipid");

				if (providerdefaultsipId != defaultId) {
					log.error("updateSipProviderFromProviderDefaultSipImpl: updating a sipprovider (non-custom, non-systembackup)"
						+ " that's sipprovider.providerdefaultsipid (=" + providerdefaultsipId + ") does not match it's providerdefaultsipid"
						+ " (=" + defaultId+ ")."
						+ " This indicateds that there are misconfigured sipprovider entries in the database.");
				}

				// drop and recreate existing backup of same provider default
				sql = "DELETE FROM sipprovider WHERE providerdefaultsipid = ? AND systembackup = true AND custom = false";
				// This delete must come before the copy below, so the new copy is the only backup
				// row for this default. With several matching rows, each pass deletes the copy the
				// previous pass made, so only the last row's pre-update copy remains.
				try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
					pstmt2.setInt(1, defaultId);
					pstmt2.executeUpdate();
				}

				// The same list is used on both sides of INSERT ... SELECT, so columns line up by
				// position. formatdialednumber and updatetimestamp are not listed, so the backup
				// does not carry them over.
				final String fields = "providerdefaultsipid, baserevision, revision, providername, type, host, dtmfmode, callerid, callgroup, pickupgroup,"
						+ " language, permit, deny, authmode, auth, md5secret, canreinvite, nat, disallow, allow, insecure, trustrpid,"
						+ " progressinband, accountcode, mailbox, fromdomain, fromuser, mask, port, \"qualify\", defaultip, rtptimeout,"
						+ " rtpholdtimeout, phonenumbertype, formatoutgoing, formatincoming, editable, echonumber, outboundproxy,"
						+ " multilinenumberparse, lineconf, transport, encryption, contactheader, contactheadervalue, writeresolvedhost, usecontactheaderonallmessages";

				// The timestamp is a long concatenated into the literal, so only digits enter the
				// SQL, for example 'backup timestamp 1700000000000'. It comes from a different
				// getTimestamp() call than updatetimestamp below, so the two can differ.
				sql = "INSERT INTO sipprovider (" + fields + ", custom, systembackup, comment)"
						  + " SELECT " + fields + ", false AS custom, true AS systembackup,"
						  + " 'backup timestamp " + getTimestamp() + "' AS comment FROM sipprovider WHERE id = ?";

				// The copy reads sipProviderId before the UPDATE runs, so the backup holds the
				// values from before the update.
				try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
					pstmt2.setInt(1, sipProviderId);
					pstmt2.executeUpdate();
				}

				// Placeholder order must match the setter indices below. id is always the last
				// one, at 49.
				sql = "UPDATE sipprovider SET providername=?, type=?, host=?, dtmfmode=?, callerid=?, callgroup=?, pickupgroup=?,"
					+ " language=?, permit=?, deny=?, authmode=?, auth=?, md5secret=?, canreinvite=?, nat=?, disallow=?, allow=?,"
					+ " insecure=?, trustrpid=?, progressinband=?, accountcode=?, mailbox=?, fromdomain=?, fromuser=?, mask=?, port=?,"
					+ " \"qualify\"=?, defaultip=?, rtptimeout=?, rtpholdtimeout=?, phonenumbertype=?, formatoutgoing=?, formatincoming=?,"
					+ " editable=?, echonumber=?, outboundproxy=?, multilinenumberparse=?, lineconf=?, transport=?,"
					+ " encryption=?, revision=?, baserevision=?, formatdialednumber=?, updatetimestamp=?, contactheader=?, contactheadervalue=?,writeresolvedhost=?,usecontactheaderonallmessages=? WHERE id=?";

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
					// Both revision and baserevision take the default's revision. Unlike the
					// insert path, this value is not raised to at least 1.
					pstmt2.setInt(41, providerDefaultSipBean.getRevision());
					pstmt2.setInt(42, providerDefaultSipBean.getRevision());
					pstmt2.setString(43, providerDefaultSipBean.getFormatdialednumber());
					pstmt2.setLong(44, getTimestamp());
					pstmt2.setString(45, providerDefaultSipBean.getContactheader());
					pstmt2.setString(46, providerDefaultSipBean.getContactheadervalue());
					pstmt2.setBoolean(47, providerDefaultSipBean.isWriteresolvedhost());
					pstmt2.setBoolean(48, providerDefaultSipBean.getUsecontactheaderonallmessages());
					pstmt2.setInt(49, sipProviderId);
					pstmt2.executeUpdate();
				}
			}

			// This runs only when no matching row was found, so each default gets at most one
			// inserted row per call. It uses 52 placeholders, with an empty comment and custom and
			// systembackup both false.
			if (count == 0) {
				sql = "INSERT INTO sipprovider (providerdefaultsipid, comment, baserevision, revision, systembackup, custom, providername,"
					  + " type, host, dtmfmode, callerid, callgroup, pickupgroup, language, permit, deny, authmode, auth, md5secret,"
					  + " canreinvite, nat, disallow, allow, insecure, trustrpid, progressinband, accountcode, mailbox, fromdomain,"
					  + " fromuser, mask, port, \"qualify\", defaultip, rtptimeout, rtpholdtimeout, phonenumbertype, formatoutgoing,"
					  + " formatincoming, editable, echonumber, outboundproxy, multilinenumberparse, lineconf, transport, encryption, formatdialednumber,"
					  + " updatetimestamp, contactheader, contactheadervalue, writeresolvedhost, usecontactheaderonallmessages) VALUES"
					  + " (?,?,?,?,?,?,?,?,?,?,"
					  + " ?,?,?,?,?,?,?,?,?,?,"
					  + " ?,?,?,?,?,?,?,?,?,?,"
					  + " ?,?,?,?,?,?,?,?,?,?,"
					  + " ?,?,?,?,?,?,?,?,?,?,?,?) ";

				try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
					pstmt2.setInt(1, defaultId);
					pstmt2.setString(2, "");
					// The revision is clamped to at least 1. A default revision of 0 gives 1, and
					// 7 stays 7.
					int revision = Math.max(providerDefaultSipBean.getRevision(), 1);
					pstmt2.setInt(3, revision);
					pstmt2.setInt(4, revision);
					pstmt2.setBoolean(5, false);
					pstmt2.setBoolean(6, false);
					pstmt2.setString(7, providerDefaultSipBean.getProvidername());
					pstmt2.setString(8, providerDefaultSipBean.getType());
					pstmt2.setString(9, providerDefaultSipBean.getHost());
					pstmt2.setString(10, providerDefaultSipBean.getDtmfmode());
					pstmt2.setString(11, providerDefaultSipBean.getCallerid());
					pstmt2.setString(12, providerDefaultSipBean.getCallgroup());
					pstmt2.setString(13, providerDefaultSipBean.getPickupgroup());
					pstmt2.setString(14, providerDefaultSipBean.getLanguage());
					pstmt2.setString(15, providerDefaultSipBean.getPermit());
					pstmt2.setString(16, providerDefaultSipBean.getDeny());
					pstmt2.setString(17, providerDefaultSipBean.getAuthmode());
					pstmt2.setString(18, providerDefaultSipBean.getAuth());
					pstmt2.setString(19, providerDefaultSipBean.getMd5secret());
					pstmt2.setString(20, providerDefaultSipBean.getCanreinvite());
					pstmt2.setString(21, providerDefaultSipBean.getNat());
					pstmt2.setString(22, providerDefaultSipBean.getDisallow());
					pstmt2.setString(23, providerDefaultSipBean.getAllow());
					pstmt2.setString(24, providerDefaultSipBean.getInsecure());
					pstmt2.setString(25, providerDefaultSipBean.getTrustrpid());
					pstmt2.setString(26, providerDefaultSipBean.getProgressinband());
					pstmt2.setString(27, providerDefaultSipBean.getAccountcode());
					pstmt2.setString(28, providerDefaultSipBean.getMailbox());
					pstmt2.setString(29, providerDefaultSipBean.getFromdomain());
					pstmt2.setString(30, providerDefaultSipBean.getFromuser());
					pstmt2.setString(31, providerDefaultSipBean.getMask());
					pstmt2.setString(32, providerDefaultSipBean.getPort());
					pstmt2.setString(33, providerDefaultSipBean.getQualify());
					pstmt2.setString(34, providerDefaultSipBean.getDefaultip());
					pstmt2.setString(35, providerDefaultSipBean.getRtptimeout());
					pstmt2.setString(36, providerDefaultSipBean.getRtpholdtimeout());
					pstmt2.setString(37, providerDefaultSipBean.getPhonenumbertype());
					pstmt2.setString(38, providerDefaultSipBean.getFormatoutgoing());
					pstmt2.setString(39, providerDefaultSipBean.getFormatincoming());
					pstmt2.setBoolean(40, providerDefaultSipBean.getEditable());
					pstmt2.setString(41, providerDefaultSipBean.getEchonumber());
					pstmt2.setString(42, providerDefaultSipBean.getOutboundproxy());
					pstmt2.setBoolean(43, providerDefaultSipBean.isMultilinenumberparse());
					pstmt2.setString(44, providerDefaultSipBean.getLineconf());
					pstmt2.setString(45, providerDefaultSipBean.getTransport());
					pstmt2.setString(46, providerDefaultSipBean.getEncryption());
					pstmt2.setString(47, providerDefaultSipBean.getFormatdialednumber());
					pstmt2.setLong(48, getTimestamp());
					pstmt2.setString(49, providerDefaultSipBean.getContactheader());
					pstmt2.setString(50, providerDefaultSipBean.getContactheadervalue());
					pstmt2.setBoolean(51, providerDefaultSipBean.isWriteresolvedhost());
					pstmt2.setBoolean(52, providerDefaultSipBean.getUsecontactheaderonallmessages());
					pstmt2.executeUpdate();
				}
			}

		}
	}

	/**
	 * Returns epoch milliseconds. It is protected and non-final, so a subclass can supply another
	 * clock for both the backup comment and updatetimestamp.
	 */
	protected long getTimestamp() {
		return System.currentTimeMillis();
	}

	/**
	 * Maps providerid to ngnroute. If a providerid repeats, the last row read wins. On
	 * SQLException the error is logged and an immutable empty map is returned.
	 */
	public Map<Integer, String> getNgnRoutes() {
		final String sql = "SELECT providerid,ngnroute FROM ngnprovidersettings";
		try (Connection con = getConnection(); PreparedStatement preparedStatement = con.prepareStatement(sql);
			 ResultSet resultSet = preparedStatement.executeQuery();) {
			Map<Integer, String> ret = new HashMap<>();
			while (resultSet.next()) {
				ret.put(resultSet.getInt("providerid"), resultSet.getString("ngnroute"));
			}
			return ret;
		} catch (SQLException e) {
			log.error("getNgnRoutes", e);
			return Collections.emptyMap();
		}
	}

	/**
	 * Groups rows by signallingname, and each list keeps the order in which the result set
	 * returned its rows. A null signallingname becomes a null key. On SQLException the error is
	 * logged and an immutable empty map is returned.
	 */
	public Map<String, List<SppmsProviderConfigBean.Signalling>> getProviderSignallings() {
		final String sql = "SELECT signallingname,key,value,signalling,anonymous,calldeflection FROM providersignalling";
		try (Connection con = getConnection(); PreparedStatement preparedStatement = con.prepareStatement(sql);
			 ResultSet resultSet = preparedStatement.executeQuery();) {
			Map<String, List<SppmsProviderConfigBean.Signalling>> ret = new HashMap<>();
			while (resultSet.next()) {
				String signallingname = resultSet.getString("signallingname");
				if (!ret.containsKey(signallingname)) {
					ret.put(signallingname, new ArrayList<>());
				}
				List<SppmsProviderConfigBean.Signalling> currentList = ret.get(signallingname);
				SppmsProviderConfigBean.Signalling signalling = new SppmsProviderConfigBean.Signalling();
				signalling.setKey(resultSet.getString("key"));
				signalling.setValue(resultSet.getString("value"));
				signalling.setSignaling(resultSet.getString("signalling"));
				signalling.setAnonymous(resultSet.getBoolean("anonymous"));
				signalling.setCall_deflection(resultSet.getBoolean("calldeflection"));
				currentList.add(signalling);
			}
			return ret;
		} catch (SQLException e) {
			log.error("getProviderSignallings", e);
			return Collections.emptyMap();
		}
	}

	/**
	 * Walks every line config and updates only those whose provider id equals sipProviderId.
	 */
	public void updateAllWireUnitsForSipProvider(int sipProviderId) {
		for (WireUnitBean wireUnitBean : getLineConfigs(false)) {
			if (wireUnitBean.getProviderBean().getProviderId() == sipProviderId) {
				updateWireUnit(wireUnitBean);
			}
		}
	}

	public void updateAllWireUnitsForProviderDefault(int providerDefaultSipId) {
		for (WireUnitBean wireUnitBean : getProviderConnectionsForProviderDefaultsipIdWithoutCustomProfiles(providerDefaultSipId)) {
			updateWireUnit(wireUnitBean);
		}
	}

	/**
	 * All beans share one connection. The first SQLException is logged and skips the remaining
	 * beans, and the exception is not passed on to the caller.
	 */
	public void updateProvidersDefaultSip(Collection<ProviderDefaultSipBean> providerDefaultSipBeans) {
		try (Connection con = getConnection()) {
			for (ProviderDefaultSipBean providerDefaultSipBean : providerDefaultSipBeans) {
				updateProviderDefaultSipImpl(providerDefaultSipBean, con);
			}
		} catch (SQLException e) {
			log.error("updateProvidersDefaultSip", e);
		}
	}

}
