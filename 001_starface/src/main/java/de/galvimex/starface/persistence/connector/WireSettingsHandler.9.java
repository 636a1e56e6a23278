package de.galvimex.starface.persistence.connector;
import de.starface.bo.callhandling.updater.events.UserAdminUpdatedEvent;
import de.galvimex.starface.helpers.CallHandlingUtils;
import de.galvimex.starface.helpers.network.NetworkConfigurationComponent;
import de.galvimex.starface.persistence.databean.config.line.SipProviderBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WireSettingsHandler extends DatabaseHandlerAbstract {
	/**
	 * Entries from this handler are logged under the NetworkConfigurationComponent logger name.
	 */
	static final Logger log = LogManager.getLogger(NetworkConfigurationComponent.class);
	
    private SipProviderBean getSipProviderImpl(int id, Connection con) throws SQLException {
    	String sql = "SELECT sipprovider.id, sipprovider.updatetimestamp, sipprovider.providerDefaultSipId, " +
    	//SipProviderBeanData
    	"sipprovider.comment, sipprovider.baserevision, sipprovider.revision, sipprovider.systembackup, " +
    	"sipprovider.custom, sipprovider.providername, sipprovider.type, sipprovider.host, " +
    	"sipprovider.dtmfmode, sipprovider.callerid, sipprovider.callgroup, sipprovider.pickupgroup, " +
    	"sipprovider.language, sipprovider.permit, sipprovider.deny, sipprovider.authmode, " +
    	"sipprovider.auth, sipprovider.md5secret, sipprovider.canreinvite, sipprovider.nat, " +
    	"sipprovider.disallow, sipprovider.allow, sipprovider.insecure, sipprovider.trustrpid, " + 
    	"sipprovider.progressinband, sipprovider.accountcode, sipprovider.mailbox, " + 
    	"sipprovider.fromdomain, sipprovider.fromuser, sipprovider.mask, " + 
    	"sipprovider.port, sipprovider.\"qualify\", sipprovider.defaultip, " +
    	"sipprovider.rtptimeout, sipprovider.rtpholdtimeout, sipprovider.phonenumbertype, " +
    	"sipprovider.formatoutgoing, sipprovider.formatincoming, " + 
    	"sipprovider.editable, sipprovider.echonumber, sipprovider.outboundproxy, " +
    	"sipprovider.multilinenumberparse, sipprovider.lineconf, sipprovider.transport, " + 
    	"sipprovider.encryption, sipprovider.formatdialednumber, sipprovider.contactheader, " + 
    	"sipprovider.contactheadervalue, sipprovider.writeresolvedhost, sipprovider.usecontactheaderonallmessages, " + 

    	"backup.id AS previousVersionSipProviderId, pd.verified " +
    	//end SipProviderBeanData
    	
    	"FROM sipprovider " +
    	"LEFT JOIN providerdefaultsip AS pd " +
    	"ON sipprovider.providerdefaultsipid = pd.id " +
    	"LEFT JOIN sipprovider AS backup " +
    	"\tON sipprovider.providerDefaultSipId = backup.providerDefaultSipId " +
    	"\tAND sipprovider.providerDefaultSipId IS NOT NULL " +
    	"\tAND backup.systembackup = true " +
    	"\tAND sipprovider.systembackup = false " +
    	"\tAND sipprovider.custom = false " +
    	"WHERE sipprovider.id= ?";
    	
    	try (PreparedStatement stmt = con.prepareStatement(sql)) {
    		SipProviderBean sipProviderBean = new SipProviderBean();
    		
    		stmt.setInt(1, id);
    		try (ResultSet rs = stmt.executeQuery()) {
	    		// No matching id leaves a bean with default values rather than null. If several
	    		// backup rows join, the values from the last row win.
	    		while (rs.next()) {
	    			// self
	    			sipProviderBean.setSipProviderId(rs.getInt("id"));
	    			// The backup join matches only for a non-custom, non-backup provider that has
	    			// a providerDefaultSipId. Otherwise the column is SQL NULL and getInt yields
	    			// 0.
	    			sipProviderBean.setPreviousVersionSipProviderId(rs.getInt("previousVersionSipProviderId"));
	    			sipProviderBean.setUpdateTimestamp(rs.getLong("updatetimestamp"));
	    			sipProviderBean.setProviderDefaultSipId(rs.getInt("providerDefaultSipId"));
	    			//SipProviderBeanData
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
	    			sipProviderBean.setEditable(rs.getBoolean("editable"));
	    			sipProviderBean.setEchonumber(rs.getString("echonumber"));
	    			sipProviderBean.setOutboundproxy(rs.getString("outboundproxy"));
	    			sipProviderBean.setMultilinenumberparse(rs.getBoolean("multilinenumberparse"));
	    			sipProviderBean.setLineconf(rs.getString("lineconf"));
	    			sipProviderBean.setTransport(rs.getString("transport"));
	    			sipProviderBean.setEncryption(rs.getString("encryption"));
	    			sipProviderBean.setFormatdialednumber(rs.getString("formatdialednumber"));
	    			sipProviderBean.setContactheader(rs.getString("contactheader"));
	    			sipProviderBean.setContactheadervalue(rs.getString("contactheadervalue"));
	    			// pd.verified is NULL when no providerdefaultsip row matches, and getBoolean
	    			// then yields false.
	    			sipProviderBean.setVerified(rs.getBoolean("verified"));
	    			sipProviderBean.setWriteresolvedhost(rs.getBoolean("writeresolvedhost"));
	    			sipProviderBean.setUsecontactheaderonallmessages(rs.getBoolean("usecontactheaderonallmessages"));
	    			//end SipProviderBeanData
				}
    		}
			
			return sipProviderBean;	
    	} //this try stmt = con.prepareStatement auto-closes stmt
    	
    	
    }

	/**
	 * misdn uses "misdn/g:G<group>/<extension>" and every other driver uses
	 * "<driver>/g<group>/<extension>". Example: "misdn", group 2, extension "21" gives
	 * "misdn/g:G2/21". The method returns true or throws.
	 */
	private boolean modifyTelephoneForDriver(String driver, String extension, int id, int groupnumber, Connection con) throws SQLException {
		String telephone = "";
		if(StringUtils.equalsIgnoreCase(driver, "misdn")) {
			telephone = driver + "/g:G" + groupnumber + "/" + extension;
		}else {
			telephone = driver + "/g" + groupnumber + "/" + extension;
		}
		String sql = "UPDATE telephone SET telephone = ? WHERE id = ?";
		try (PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setString(1, telephone);
			pstmt.setInt(2, id);
			pstmt.executeUpdate();
			return true;
		}
	}
	
	public boolean modifyTelephoneForInternIsdn(int lcid, String conf) {
		List<String> extentions = new ArrayList<String>();
		String sql = "SELECT extention FROM telephonenumber WHERE lineconfigurationid=?";
		int groupnumber = 0;
		try (Connection con = getConnection()) {
			con.setAutoCommit(false);
			try {
				try (PreparedStatement stmt = con.prepareStatement(sql)) {
					stmt.setInt(1, lcid);
					try (ResultSet rs = stmt.executeQuery()) {
						while (rs.next()) {
							extentions.add(rs.getString("extention"));
						}
					}
				}
				
				// If the line configuration has no row, groupnumber stays 0 and the names are
				// built with group 0.
				sql = "SELECT groupnumber FROM lineconfiguration WHERE id = ?";
				try (PreparedStatement pstmt = con.prepareStatement(sql)) {
					pstmt.setInt(1, lcid);
					ResultSet rs = pstmt.executeQuery();
					while(rs.next()) {
						groupnumber = rs.getInt("groupnumber");
					}
				}
				sql = "SELECT extention, t.telephone, t.id FROM telephonenumber tn "
						+ "JOIN telephone2isdncard t2i ON tn.id=t2i.telephonenumberid "
						+ "JOIN telephone t ON t.id=t2i.telephoneid WHERE tn.lineconfigurationid=?";
				try (PreparedStatement stmt = con.prepareStatement(sql)) {
					stmt.setInt(1, lcid); 
					try (ResultSet rs = stmt.executeQuery()) {
						while (rs.next()) {
							// Only stored names of at least three characters are checked. The
							// first three characters are compared case-insensitively with conf. If
							// they differ, or the name does not end in
							// "<groupnumber>/<extension>", it is rewritten. Either way the
							// extension counts as handled.
							if (rs.getString("telephone").length() >= 3) {
			    				if(!StringUtils.equalsIgnoreCase(rs.getString("telephone").substring(0, 3), conf)) {
			    					modifyTelephoneForDriver(conf, rs.getString("extention"), rs.getInt("id"), groupnumber, con);
			    				}else if(!rs.getString("telephone").endsWith(groupnumber + "/"+rs.getString("extention"))) {
									modifyTelephoneForDriver(conf, rs.getString("extention"), rs.getInt("id"), groupnumber, con);
			    				}
							}
							// remove drops one matching entry, so each linked row uses up one
							// occurrence of its extension. Whatever is left afterwards has no
							// telephone yet and gets one in the loop below.
							extentions.remove(rs.getString("extention"));
						}
					}
				}
				
				int telephoneid = 0;
				int telephonenumberid = 0;
				
				for (String extention: extentions) {
		    				String telephone = "";
		    				if(StringUtils.equalsIgnoreCase(conf, "misdn")) {
		    					telephone = conf + "/g:G" + groupnumber + "/"+extention;
		    				}else {
		    					telephone = conf + "/g" + groupnumber + "/"+extention;
		    				}
		    				
		    				
	    					sql = "INSERT INTO telephone (telephone, description) VALUES (?,'isdn intern')";
							try (PreparedStatement stmt = con.prepareStatement(sql)) {
								stmt.setString(1, telephone);
								stmt.executeUpdate();
							}
	    							
					    	// The new row is found again by its name. If other rows carry the same
					    	// name, the last one returned is linked.
					    	sql = "SELECT id FROM telephone WHERE telephone=?";
							try (PreparedStatement stmt = con.prepareStatement(sql)) {
								stmt.setString(1, telephone);
								try (ResultSet rs = stmt.executeQuery()) {
									while (rs.next()) {
										telephoneid = rs.getInt("id");
									}
								}
							}
					    	
					    	// If no telephonenumber row matches, the id from the previous
					    	// extension (or 0) is reused for the link.
					    	sql = "SELECT id FROM telephonenumber WHERE extention=? AND lineconfigurationid=?";
							
							try (PreparedStatement stmt = con.prepareStatement(sql)) {
								stmt.setString(1, extention);
								stmt.setInt(2, lcid);
								try (ResultSet rs = stmt.executeQuery()) {
									while (rs.next()) {
										telephonenumberid = rs.getInt("id");
									}
								}
							}
					    	
					    	sql = "INSERT INTO telephone2isdncard (telephoneid,telephonenumberid) VALUES (?,?)";
					    	
							try (PreparedStatement stmt = con.prepareStatement(sql)) {
								stmt.setInt(1, telephoneid);
								stmt.setInt(2, telephonenumberid);
								stmt.executeUpdate();
							}

				}
				con.commit();
			}catch (Exception e) {
				// Failures inside the transaction are passed to rollback and the method still
				// returns true. False only comes from the outer catch, such as a failed
				// getConnection.
				rollback(con, e);
			}
		} catch (SQLException e) {
			log.error(e);
			return false;
		}
		return true;
	}

	public void saveAnalogPhone(int lineconfigurationid, int channel, String conf) {
		Set<Integer> affectedUsers = new HashSet<>();
		String sql = "SELECT t.telephone " + 
			"FROM telephone AS t " +
			"JOIN telephone2isdncard AS t1 " +
			"ON t.id = t1.telephoneid " +
			"LEFT JOIN telephonenumber AS t2 " +
			"ON t2.id = t1.telephonenumberid " +
			"WHERE t2.lineconfigurationid = ?";
		
		try (Connection con = getConnection()) {
			con.setAutoCommit(false);
			try (PreparedStatement stmt = con.prepareStatement(sql)) {
				stmt.setInt(1, lineconfigurationid);
				ResultSet rs = stmt.executeQuery();
				String newPhoneName = conf + "/" + channel;
				boolean update = false;
				String currentPhoneName = "";
				// Only the first linked telephone of the line configuration is considered. If it
				// already has the new name, the method returns before anything is written or
				// published.
				if(rs.next()) {
					update = true;
					currentPhoneName = rs.getString(1);
					if(StringUtils.equals(newPhoneName, currentPhoneName)) {
						// no change -> return
						return;
					}
				}
				
				//rename all extensions with newPhoneName to newPhoneName-1
				affectedUsers.addAll(renameAnalogPhone(newPhoneName,newPhoneName+"-1", con));

				if(update) {
					affectedUsers.addAll(renameAnalogPhone(currentPhoneName, newPhoneName, con));
				} else {
					insertAnalogPhone(lineconfigurationid, newPhoneName, con);
				}
				con.commit();
			} catch (Exception e) {
				rollback(con, e);
				return;
			}
		} catch (SQLException e) {
			log.error(e);
			return;
		}
		
		// Events are sent only after a successful commit. Every early return above skips them,
		// including the rollback path.
		CallHandlingUtils.updateLines(eventService);
		for (Integer user : affectedUsers) {
			UserAdminUpdatedEvent event = UserAdminUpdatedEvent.builder()
					.accountId(user)
					.phoneNumbersChanged(true)
					.phonesChanged(true)
					.build();
			eventService.publish(event, log);
		}
	}

	
	private void insertAnalogPhone(int lineconfigurationid, String newPhoneName, Connection con) throws SQLException {
		String sql = "INSERT INTO telephone (telephone,description) VALUES (?,'analog intern')";
		int telephoneid;
		try (PreparedStatement statement = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			statement.setString(1, newPhoneName);
			// A missing row or a missing generated key throws, so the caller rolls back instead of
			// linking id garbage.
			if (statement.executeUpdate() == 0) {
				throw new SQLException("Inserting analog phone failed. No row inserted");
			}
			ResultSet resultSet = statement.getGeneratedKeys();
	        if (resultSet.next()) {
	        	telephoneid = resultSet.getInt(1);
	        }else {
	            throw new SQLException("Inserting analog phone failed. No ID obtained");
	        }
		}
		
		sql = "SELECT id FROM telephonenumber WHERE lineconfigurationid = ?";
		
	    try (PreparedStatement statement = con.prepareStatement(sql)) {
			statement.setInt(1, lineconfigurationid);
	        ResultSet resultSet = statement.executeQuery();
	        // Only the first telephonenumber of the line configuration is linked. Without one, the
	        // telephone row stays unlinked.
	        if (resultSet.next()) {
	            int telephonenumberid = resultSet.getInt(1);
	            sql = "INSERT INTO telephone2isdncard (telephoneid,telephonenumberid) VALUES (?,?)";
		    	
				try (PreparedStatement stmt = con.prepareStatement(sql)) {
					stmt.setInt(1, telephoneid);
					stmt.setInt(2, telephonenumberid);
					stmt.executeUpdate();
				}
	        }
	    }
	}
	
	private Set<Integer> renameAnalogPhone(String oldPhoneName, String newPhoneName, Connection con) throws SQLException {

		Set<Integer> affectedUsers = new HashSet<>();
		// Names are used as LIKE patterns, so % and _ in oldPhoneName match as wildcards in both
		// this query and the UPDATE.
		String sql = "SELECT tn2t.useraccountid FROM telephone t JOIN telephonenumber2telephone tn2t ON t.id=tn2t.telephoneid WHERE t.telephone LIKE ?";
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setString(1, oldPhoneName);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				affectedUsers.add(rs.getInt(1));
			}
		}
		sql = "UPDATE telephone SET telephone = ? WHERE telephone LIKE ?";
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setString(1, newPhoneName);
			stmt.setString(2, oldPhoneName);
			stmt.execute();
		}
		return affectedUsers;
	}
	
	/**
	 * This matches the exact name, unlike the LIKE-based rename. It runs outside any explicit
	 * transaction and publishes no events.
	 */
	public void deleteAnalogPhone(int channel, String conf) {
		String telephone = conf + "/" + channel;
		String sql = "DELETE FROM telephone WHERE telephone = ?";
		try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setString(1, telephone);
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.error("deleteAnalogPhone", e);
		}
	}

}
