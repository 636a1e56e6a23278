package de.galvimex.starface.persistence.connector;

import de.galvimex.starface.helpers.CallHandlingUtils;
import de.galvimex.starface.helpers.network.NetworkConfigurationComponent;
import de.galvimex.starface.persistence.databean.config.line.SipProviderBean;
import de.galvimex.starface.persistence.databean.config.line.SppmsProviderConfigBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads and writes sipprovider rows over connections from getConnection. Update methods that take
 * a Connection leave commit and close to the caller.
 */
public class WireSettingsHandler extends DatabaseHandlerAbstract
{
	/** 
	 * The <code>Logger</code>.
	 */
	final static Logger log = LogManager.getLogger(NetworkConfigurationComponent.class);

	// *****************************************
	//     SIP Provider
	// *****************************************

	public List<SipProviderBean> getSipProviders()
	{
		List<SipProviderBean> sipProviders = new ArrayList<>();

		// Self-join: a system backup row with the same providerDefaultSipId is attached as the
		// previous version. This happens only for non-custom, non-backup rows that have such an
		// id. Backups themselves are filtered out by the WHERE clause. The tab before ON is the
		// only whitespace after the alias "backup", so removing it produces "backupON".
		String sql = "SELECT sipprovider.*, backup.id AS previousVersionSipProviderId, pd.verified "
				+ "FROM sipprovider "
				+ "LEFT JOIN providerdefaultsip AS pd ON sipprovider.providerdefaultsipid = pd.id "
				+ "LEFT JOIN sipprovider AS backup"
                + "\tON sipprovider.providerDefaultSipId = backup.providerDefaultSipId "
                + "\tAND sipprovider.providerDefaultSipId IS NOT NULL "
                + "\tAND backup.systembackup = true "
                + "\tAND sipprovider.systembackup = false "
                + "\tAND sipprovider.custom = false "
                + "WHERE sipprovider.systembackup = false";

		try (Connection con = getConnection();
			 PreparedStatement stmt = con.prepareStatement(sql);
			 ResultSet  rs = stmt.executeQuery())
		{
			while (rs.next())
			{
				SipProviderBean sipProviderBean = new SipProviderBean();

				sipProviderBean.setSipProviderId(rs.getInt("id"));
				// getInt returns 0 for SQL NULL, so 0 means no backup version was joined.
				sipProviderBean.setPreviousVersionSipProviderId(rs.getInt("previousVersionSipProviderId"));
				sipProviderBean.setUpdateTimestamp(rs.getLong("updatetimestamp"));
				// A NULL providerDefaultSipId reads as 0. This matches the writers, which store
				// any id of 0 or less as NULL.
				sipProviderBean.setProviderDefaultSipId(rs.getInt("providerDefaultSipId"));
				sipProviderBean.setComment(rs.getString("comment"));
				sipProviderBean.setBaserevision(rs.getInt("baserevision"));
				sipProviderBean.setRevision(rs.getInt("revision"));
				sipProviderBean.setSystembackup(rs.getBoolean("systembackup"));
				sipProviderBean.setCustom(rs.getBoolean("custom"));
				sipProviderBean.setProvidername(rs.getString("providername"));
				sipProviderBean.setType(rs.getString("type"));
				sipProviderBean.setHost(rs.getString("host"));
				sipProviderBean.setDtmfmode(rs.getString("dtmfmode"));
				sipProviderBean.setCallerid(rs.getString("callerid"));
				sipProviderBean.setCallgroup(rs.getString("callgroup"));
				sipProviderBean.setPickupgroup(rs.getString("pickupgroup"));
				sipProviderBean.setLanguage(rs.getString("language"));
				sipProviderBean.setPermit(rs.getString("permit"));
				sipProviderBean.setDeny(rs.getString("deny"));
				sipProviderBean.setAuthmode(rs.getString("authmode"));
				sipProviderBean.setAuth(rs.getString("auth"));
				sipProviderBean.setMd5secret(rs.getString("md5secret"));
				sipProviderBean.setCanreinvite(rs.getString("canreinvite"));
				sipProviderBean.setNat(rs.getString("nat"));
				sipProviderBean.setDisallow(rs.getString("disallow"));
				sipProviderBean.setAllow(rs.getString("allow"));
				sipProviderBean.setInsecure(rs.getString("insecure"));
				sipProviderBean.setTrustrpid(rs.getString("trustrpid"));
				sipProviderBean.setProgressinband(rs.getString("progressinband"));
				sipProviderBean.setAccountcode(rs.getString("accountcode"));
				sipProviderBean.setMailbox(rs.getString("mailbox"));
				sipProviderBean.setFromdomain(rs.getString("fromdomain"));
				sipProviderBean.setFromuser(rs.getString("fromuser"));
				sipProviderBean.setMask(rs.getString("mask"));
				sipProviderBean.setPort(rs.getString("port"));
				sipProviderBean.setQualify(rs.getString("qualify"));
				sipProviderBean.setDefaultip(rs.getString("defaultip"));
				sipProviderBean.setRtptimeout(rs.getString("rtptimeout"));
				sipProviderBean.setRtpholdtimeout(rs.getString("rtpholdtimeout"));
				sipProviderBean.setPhonenumbertype(rs.getString("phonenumbertype"));
				sipProviderBean.setFormatoutgoing(rs.getString("formatoutgoing"));
				sipProviderBean.setFormatincoming(rs.getString("formatincoming"));
				sipProviderBean.setFormatdialednumber(rs.getString("formatdialednumber"));
				sipProviderBean.setEditable(rs.getBoolean("editable"));
				sipProviderBean.setEchonumber(rs.getString("echonumber"));
				sipProviderBean.setOutboundproxy(rs.getString("outboundproxy"));
				sipProviderBean.setMultilinenumberparse(rs.getBoolean("multilinenumberparse"));
				sipProviderBean.setLineconf(rs.getString("lineconf"));
				sipProviderBean.setTransport(rs.getString("transport"));
				sipProviderBean.setEncryption(rs.getString("encryption"));
				sipProviderBean.setContactheader(rs.getString("contactheader"));
				sipProviderBean.setContactheadervalue(rs.getString("contactheadervalue"));
				sipProviderBean.setUsecontactheaderonallmessages(rs.getBoolean("usecontactheaderonallmessages"));
				// verified comes from the joined providerdefaultsip row. Without such a row it is
				// NULL and reads as false.
				sipProviderBean.setVerified(rs.getBoolean("verified"));
				sipProviderBean.setWriteresolvedhost(rs.getBoolean("writeresolvedhost"));

				sipProviders.add(sipProviderBean);
			}
		}
		catch (SQLException e)
		{
			// On error the rows read so far are returned, possibly none, so an empty list does not
			// prove that no providers exist.
			log.error("getSipProviders", e);
		}

		return sipProviders;
	}


	public boolean deleteSipProvider(int providerid)
	{
		try (Connection con = getConnection())
		{
			return deleteSipProvider(providerid, con);
		}
		catch (SQLException e)
		{
			log.error(e);
			return false;
		}
	}

	/**
	 * Uses the caller's connection and neither commits nor closes it. Returns true even when no
	 * row had that id, because the update count is not checked.
	 */
	public boolean deleteSipProvider(int providerid, Connection con)
	{
		String sql = "DELETE FROM sipprovider WHERE id=?";

		try (PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setInt(1,  providerid);

			stmt.executeUpdate();

			return true;
		}
		catch (SQLException e)
		{
			log.error("deleteSipProvider", e);

			return false;
		}
	}


	public boolean updateSipProvider(SipProviderBean sipProviderBean)
	{
		int updatedId = updateSipProviderAndGetId(sipProviderBean);

		// The update has already stored the returned id in the bean, so on success both sides are
		// equal and the result depends on the id being positive.
		return (updatedId > 0) && (updatedId >= sipProviderBean.getSipProviderId());
	}


	public int updateSipProviderAndGetId(SipProviderBean sipProviderBean)
	{
		int sipProviderId;

		try (Connection con = getConnection())
		{
			// Autocommit is off so the existence check and the write are committed together or not
			// at all.
			con.setAutoCommit(false);
			try
			{
				// The bean keeps the incremented revision even when the transaction rolls back.
				int nextRevision = sipProviderBean.getRevision() + 1;
				sipProviderBean.setRevision(nextRevision);

				sipProviderId = updateSipProviderImpl(sipProviderBean, con);
				sipProviderBean.setSipProviderId(sipProviderId);

				con.commit();
			}
			catch (Exception e)
			{
				rollback(con, e);
				// -1 tells callers the write was rolled back.
				sipProviderId = -1;
			}
		}
		catch (SQLException e)
		{
			log.error(e);
			sipProviderId = -1;
		}

		// Runs after both success and failure, including when -1 is returned.
		CallHandlingUtils.updateLines(getEventService());

		return sipProviderId;
	}

	/**
	 * Upsert on the caller's connection, without committing. An existing id is updated in place.
	 * Otherwise a new row is inserted and the database-generated key is returned instead of the
	 * bean's id. Throws SQLException when the insert affects no row or returns no key.
	 */
	public int updateSipProviderImpl(SipProviderBean sipProviderBean, Connection con) throws SQLException
	{
		String sql = "SELECT id FROM sipprovider WHERE id = ?";

		int sipProviderId = sipProviderBean.getSipProviderId();
		boolean providerExists = false;

		try (PreparedStatement pstmt = con.prepareStatement(sql))
		{
			pstmt.setInt(1, sipProviderId);

			// The result set is not closed here. Closing the statement also closes its current
			// result set.
			ResultSet rs = pstmt.executeQuery();
			providerExists = rs.next();
		}

		if (providerExists)
		{
			// Parameter indices follow this column list, not the SELECT order. For example,
			// formatdialednumber is 47 and the id in WHERE is 52. Keep the list and the setters
			// aligned when adding a column.
			sql = "UPDATE sipprovider SET "
					+ "providerdefaultsipid=?, "
					+ "comment=?, "
					+ "baserevision=?, "
					+ "revision=?, "
					+ "systembackup=?, "
					+ "custom=?, "
					+ "providername=?, "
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
					+ "formatdialednumber=?, "
					+ "contactheader=?, "
					+ "contactheadervalue=?,"
					+ "writeresolvedhost=?,"
					+ "usecontactheaderonallmessages=? "
					+ "WHERE id=?";

			try (PreparedStatement pstmt = con.prepareStatement(sql))
			{
				int providerDefaultSipId = sipProviderBean.getProviderDefaultSipId();

				// Any id of 0 or less is stored as NULL. The insert branch applies the same rule.
				if(providerDefaultSipId <= 0)
					pstmt.setNull(1, Types.INTEGER);
				else
					pstmt.setInt(1, providerDefaultSipId);

				pstmt.setString(2, sipProviderBean.getComment());
				pstmt.setInt(3, sipProviderBean.getBaserevision());
				pstmt.setInt(4, sipProviderBean.getRevision());
				pstmt.setBoolean(5, sipProviderBean.isSystembackup());
				pstmt.setBoolean(6, sipProviderBean.isCustom());
				pstmt.setString(7, sipProviderBean.getProvidername());
				pstmt.setString(8, sipProviderBean.getType());
				pstmt.setString(9, sipProviderBean.getHost());
				pstmt.setString(10, sipProviderBean.getDtmfmode());
				pstmt.setString(11, sipProviderBean.getCallerid());
				pstmt.setString(12, sipProviderBean.getCallgroup());
				pstmt.setString(13, sipProviderBean.getPickupgroup());
				pstmt.setString(14, sipProviderBean.getLanguage());
				pstmt.setString(15, sipProviderBean.getPermit());
				pstmt.setString(16, sipProviderBean.getDeny());
				pstmt.setString(17, sipProviderBean.getAuthmode());
				pstmt.setString(18, sipProviderBean.getAuth());
				pstmt.setString(19, sipProviderBean.getMd5secret());
				pstmt.setString(20, sipProviderBean.getCanreinvite());
				pstmt.setString(21, sipProviderBean.getNat());
				pstmt.setString(22, sipProviderBean.getDisallow());
				pstmt.setString(23, sipProviderBean.getAllow());
				pstmt.setString(24, sipProviderBean.getInsecure());
				pstmt.setString(25, sipProviderBean.getTrustrpid());
				pstmt.setString(26, sipProviderBean.getProgressinband());
				pstmt.setString(27, sipProviderBean.getAccountcode());
				pstmt.setString(28, sipProviderBean.getMailbox());
				pstmt.setString(29, sipProviderBean.getFromdomain());
				pstmt.setString(30, sipProviderBean.getFromuser());
				pstmt.setString(31, sipProviderBean.getMask());
				pstmt.setString(32, sipProviderBean.getPort());
				pstmt.setString(33, sipProviderBean.getQualify());
				pstmt.setString(34, sipProviderBean.getDefaultip());
				pstmt.setString(35, sipProviderBean.getRtptimeout());
				pstmt.setString(36, sipProviderBean.getRtpholdtimeout());
				pstmt.setString(37, sipProviderBean.getPhonenumbertype());
				pstmt.setString(38, sipProviderBean.getFormatoutgoing());
				pstmt.setString(39, sipProviderBean.getFormatincoming());
				pstmt.setBoolean(40, sipProviderBean.getEditable());
				pstmt.setString(41, sipProviderBean.getEchonumber());
				pstmt.setString(42, sipProviderBean.getOutboundproxy());
				pstmt.setBoolean(43, sipProviderBean.isMultilinenumberparse());
				pstmt.setString(44, sipProviderBean.getLineconf());
				pstmt.setString(45, sipProviderBean.getTransport());
				pstmt.setString(46, sipProviderBean.getEncryption());
				pstmt.setString(47, sipProviderBean.getFormatdialednumber());
				pstmt.setString(48, sipProviderBean.getContactheader());
				pstmt.setString(49, sipProviderBean.getContactheadervalue());
				pstmt.setBoolean(50, sipProviderBean.isWriteresolvedhost());
				pstmt.setBoolean(51, sipProviderBean.getUsecontactheaderonallmessages());
				pstmt.setInt(52, sipProviderId);

				pstmt.executeUpdate();
			}

			// This notification runs before the caller commits. updateSipProviderAndGetId calls
			// updateLines again after its commit.
			if(this.eventService != null)
			{
				CallHandlingUtils.updateLines(this.eventService);
			}

			return sipProviderId;
		}
		else
		{
			// The 51 columns need 51 placeholders: four groups of 10 and a last group of 11. A new
			// column needs both a name here and an extra placeholder.
			sql = "INSERT INTO sipprovider (providerdefaultsipid, comment, baserevision, revision, systembackup, custom, providername, type, host, "
					+ "dtmfmode, callerid, callgroup, pickupgroup, language, permit, deny, authmode, auth, md5secret, canreinvite, "
					+ "nat, disallow, allow, insecure, trustrpid, progressinband, accountcode, mailbox, fromdomain, fromuser, "
					+ "mask, port, \"qualify\", defaultip, rtptimeout, rtpholdtimeout, phonenumbertype, formatoutgoing, formatincoming, editable, "
					+ "echonumber, outboundproxy, multilinenumberparse, lineconf, transport, encryption, formatdialednumber, contactheader, contactheadervalue, writeresolvedhost, usecontactheaderonallmessages) "
					+ "VALUES "
					+ "(?,?,?,?,?,?,?,?,?,?, "
					+ "?,?,?,?,?,?,?,?,?,?, "
					+ "?,?,?,?,?,?,?,?,?,?, "
					+ "?,?,?,?,?,?,?,?,?,?, "
					+ "?,?,?,?,?,?,?,?,?,?,?) ";

			try (PreparedStatement pstmt = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
			{
				int providerDefaultSipId = sipProviderBean.getProviderDefaultSipId();

				if(providerDefaultSipId <= 0)
					pstmt.setNull(1, Types.INTEGER);
				else
					pstmt.setInt(1, providerDefaultSipId);

				pstmt.setString(2, sipProviderBean.getComment());
				pstmt.setInt(3, sipProviderBean.getBaserevision());
				pstmt.setInt(4, sipProviderBean.getRevision());
				pstmt.setBoolean(5, sipProviderBean.isSystembackup());
				pstmt.setBoolean(6, sipProviderBean.isCustom());
				pstmt.setString(7, sipProviderBean.getProvidername());
				pstmt.setString(8, sipProviderBean.getType());
				pstmt.setString(9, sipProviderBean.getHost());
				pstmt.setString(10, sipProviderBean.getDtmfmode());
				pstmt.setString(11, sipProviderBean.getCallerid());
				pstmt.setString(12, sipProviderBean.getCallgroup());
				pstmt.setString(13, sipProviderBean.getPickupgroup());
				pstmt.setString(14, sipProviderBean.getLanguage());
				pstmt.setString(15, sipProviderBean.getPermit());
				pstmt.setString(16, sipProviderBean.getDeny());
				pstmt.setString(17, sipProviderBean.getAuthmode());
				pstmt.setString(18, sipProviderBean.getAuth());
				pstmt.setString(19, sipProviderBean.getMd5secret());
				pstmt.setString(20, sipProviderBean.getCanreinvite());
				pstmt.setString(21, sipProviderBean.getNat());
				pstmt.setString(22, sipProviderBean.getDisallow());
				pstmt.setString(23, sipProviderBean.getAllow());
				pstmt.setString(24, sipProviderBean.getInsecure());
				pstmt.setString(25, sipProviderBean.getTrustrpid());
				pstmt.setString(26, sipProviderBean.getProgressinband());
				pstmt.setString(27, sipProviderBean.getAccountcode());
				pstmt.setString(28, sipProviderBean.getMailbox());
				pstmt.setString(29, sipProviderBean.getFromdomain());
				pstmt.setString(30, sipProviderBean.getFromuser());
				pstmt.setString(31, sipProviderBean.getMask());
				pstmt.setString(32, sipProviderBean.getPort());
				pstmt.setString(33, sipProviderBean.getQualify());
				pstmt.setString(34, sipProviderBean.getDefaultip());
				pstmt.setString(35, sipProviderBean.getRtptimeout());
				pstmt.setString(36, sipProviderBean.getRtpholdtimeout());
				pstmt.setString(37, sipProviderBean.getPhonenumbertype());
				pstmt.setString(38, sipProviderBean.getFormatoutgoing());
				pstmt.setString(39, sipProviderBean.getFormatincoming());
				pstmt.setBoolean(40, sipProviderBean.getEditable());
				pstmt.setString(41, sipProviderBean.getEchonumber());
				pstmt.setString(42, sipProviderBean.getOutboundproxy());
				pstmt.setBoolean(43, sipProviderBean.isMultilinenumberparse());
				pstmt.setString(44, sipProviderBean.getLineconf());
				pstmt.setString(45, sipProviderBean.getTransport());
				pstmt.setString(46, sipProviderBean.getEncryption());
				pstmt.setString(47, sipProviderBean.getFormatdialednumber());
				pstmt.setString(48, sipProviderBean.getContactheader());
				pstmt.setString(49, sipProviderBean.getContactheadervalue());
				pstmt.setBoolean(50, sipProviderBean.isWriteresolvedhost());
				pstmt.setBoolean(51, sipProviderBean.getUsecontactheaderonallmessages());
				int affectedRows = pstmt.executeUpdate();
				if (affectedRows == 0)
					throw new SQLException("Creating sipprovider failed, no rows affected.");

				// As above, this result set is closed together with the statement.
				ResultSet returnedIdResultSet = pstmt.getGeneratedKeys();
				if (returnedIdResultSet.next())
					return returnedIdResultSet.getInt(1);

				throw new SQLException("Creating sipprovider failed, no ID returned.");
			}
		}
	}

	public void setSipProviderUpdateTimestamp(Collection<SppmsProviderConfigBean> sppmsProviderConfigBeans)
	{
		// Returns before opening a connection when there is nothing to update.
		if(sppmsProviderConfigBeans == null || sppmsProviderConfigBeans.isEmpty())
			return;

		try (Connection con = getConnection())
		{
			// Only the non-custom, non-backup rows for each default SIP id get the new timestamp.
			// Custom copies and backups keep theirs.
			String sql = "UPDATE sipprovider SET updatetimestamp = ? WHERE providerdefaultsipid = ? AND custom = false AND systembackup = false";

			try (PreparedStatement preparedStatement = con.prepareStatement(sql))
			{
				for(SppmsProviderConfigBean sppmsProviderConfigBean : sppmsProviderConfigBeans)
				{
					// getTimestamp is read once per bean, so beans in one call can get different
					// values.
					preparedStatement.setLong(1, getTimestamp());
					preparedStatement.setInt(2, sppmsProviderConfigBean.getProviderDefaultSipId());

					preparedStatement.execute();
				}
			}
		}
		catch(Exception e)
		{
			log.error("setSipProviderUpdateTimestamp", e);
		}
	}

	/**
	 * All four steps for every bean share one transaction, so a failure on any bean rolls back
	 * every bean. A null list throws inside the try and yields false. An empty list commits
	 * nothing and returns true.
	 */
	public boolean updateSipProvidersFromSppmsProviderConfig(List<SppmsProviderConfigBean> sppmsProviderConfigs)
	{
		try (Connection con = getConnection())
		{
			try
			{
				con.setAutoCommit(false);

				for (SppmsProviderConfigBean sppmsProviderConfigBean : sppmsProviderConfigs)
				{
					this.updateProviderSignallingFromSppmsProviderConfigBean(sppmsProviderConfigBean, con);
					this.updateProviderDefaultSipImpl(sppmsProviderConfigBean, con);
					this.updateSipProviderFromProviderDefaultSipImpl(sppmsProviderConfigBean, con);
					this.updateNgnRouteFromSppmsProviderConfigBean(sppmsProviderConfigBean, con);
				}

				con.commit();

				for (SppmsProviderConfigBean sppmsProviderConfigBean : sppmsProviderConfigs)
				{
					// These calls run after the commit, outside the transaction. If one throws,
					// the rollback can no longer undo the provider changes, yet the method still
					// returns false.
					this.updateAllWireUnitsForProviderDefault(sppmsProviderConfigBean.getProviderDefaultSipId());
				}

				return true;
			}
			catch (Exception e)
			{
				rollback(con, e);
				return false;
			}
		}
		catch (SQLException e)
		{
			log.error(e);
			return false;
		}
	}
}
