package de.galvimex.starface.persistence.connector;

import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.security.EncryptionComponent;
import de.galvimex.starface.config.phone.forms.SnomUserListBean;
import de.galvimex.starface.helpers.EncryptionUtils;
import de.galvimex.starface.persistence.databean.config.line.SipAccountBean;
import de.galvimex.starface.persistence.databean.config.phone.SipPhoneBean;
import de.galvimex.starface.util.CATFormatter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;

/**
 * Database access for SIP accounts and phone data, and for the users and
 * logins linked to telephone numbers.
 */
public class SipAndPhonesHandler extends DatabaseHandlerAbstract
{	
    @ComponentField
    EncryptionComponent encryptionComponent;
	
	
	/**
	 * Binding positions must match the column order of the SET list, 49 columns and then the id as
	 * parameter 50. subscribecontext is not in this list, so an update keeps whatever value the
	 * insert stored. Returns the bean's own id whether or not a row matched.
	 */
	private int updateSip(SipPhoneBean pb, Connection con) throws SQLException
	{
		String sql = "UPDATE sipaccount SET type=?, host=?, dtmfmode=?, callerid=?, callgroup=?, "
            	   + "pickupgroup=?, language=?, deny=?, auth=?, md5secret=?, canreinvite=?, nat=?, "
            	   + "disallow=?, insecure=?, trustrpid=?, progressinband=?, promiscredir=?, accountcode=?, "
            	   + "amaflags=?, incominglimit=?, restrictcid=?, mailbox=?, template=?, fromdomain=?, "
            	   + "fromuser=?, mask=?, port=?, \"qualify\"=?, defaultip=?, rtptimeout=?, rtpholdtimeout=?, "
            	   + "username=?, secret=?, allow=?, permit=?, phoneconfigid=?, suspended=?, "
            	   + "context=?, transport=?, encryption=?, avpf=?, force_avp=?, dtlsenable=?, "
                   + "dtlsverify=?, dtlssetup=?, icesupport=?, directmedia=?, ipui=?, qualifyfreq=? "
                   + "WHERE id=?";

        // When usemd5secret is anything but "yes", the md5secret column is overwritten with an
        // empty, unencrypted string.
        String md5secret = "";

        if(StringUtils.equals(pb.getUsemd5secret(), "yes"))
            md5secret = encryptionComponent.encryptAes(EncryptionUtils.generateAsteriskMD5Secret(pb.getUsername(), pb.getPassword(), log));

        try (PreparedStatement s = con.prepareStatement(sql)) {
        	 s.setString(1,pb.getType());
        	 s.setString(2,pb.getHost());
        	 s.setString(3,pb.getDtmfmode());
        	 s.setString(4,pb.getCallerid());
        	 s.setString(5,pb.getCallgroup());
        	 s.setString(6,pb.getPickupgroup());
        	 s.setString(7, pb.getLanguage());
        	 s.setString(8,pb.getDeny());
        	 s.setString(9,pb.getAuth());

        	 s.setString(10,md5secret);

        	 s.setString(11,pb.getCanreinvite());
        	 s.setString(12,pb.getNat());
        	 s.setString(13,pb.getDisallow());
        	 s.setString(14,pb.getInsecure());
        	 s.setString(15,pb.getTrustrpid());
        	 s.setString(16,pb.getProgressinband());
        	 s.setString(17,pb.getPromiscredir());
        	 s.setString(18,pb.getAccountcode());
        	 s.setString(19,pb.getAmaflags());
        	 s.setString(20,pb.getIncominglimit());
        	 s.setString(21,pb.getRestrictcid());
        	 s.setString(22,pb.getMailbox());
        	 s.setString(23,pb.getTemplate());
        	 s.setString(24,pb.getFromdomain());
        	 s.setString(25,pb.getFromuser());
        	 s.setString(26,pb.getMask());
        	 s.setString(27,pb.getPort());
        	 s.setString(28,pb.getQualify());
        	 s.setString(29,pb.getDefaultip());
        	 s.setString(30,pb.getRtptimeout());
        	 s.setString(31,pb.getRtpholdtimeout());
        	 s.setString(32,pb.getUsername());

        	 // The plain password from the bean is stored AES-encrypted. getSipAccountForId
        	 // decrypts it again with the same component.
        	 s.setString(33,encryptionComponent.encryptAes(pb.getPassword()));

        	 s.setString(34, pb.getAllow());
        	 s.setString(35, pb.getPermit());
        	 s.setInt(36, pb.getPhoneConfigId());
        	 s.setBoolean(37, pb.isSuspended());
        	 s.setString(38, pb.getContext());
        	 s.setString(39, pb.getTransport());
        	 s.setString(40, pb.getEncryption());
        	 s.setString(41, pb.getAvpf());
        	 s.setString(42, pb.getForce_avp());
        	 s.setString(43, pb.getDtlsenable());
        	 s.setString(44, pb.getDtlsverify());
        	 s.setString(45, pb.getDtlssetup());
        	 s.setString(46, pb.getIcesupport());
        	 s.setString(47, pb.getDirectmedia());
        	 s.setString(48, pb.getIpui());
        	 s.setString(49, pb.getQualifyFreq());

             s.setInt(50, pb.getSipaccountid());
			 s.executeUpdate();
        }
        return pb.getSipaccountid();
	}
	
	
	/**
	 * Column order here differs from updateSip: context, subscribecontext, phoneconfigid and
	 * suspended come in that order. Index i must step through exactly the 50 placeholders.
	 */
	private int insertSip(SipPhoneBean pb, Connection con) throws SQLException
	{
		String sql = "INSERT INTO sipaccount (\"type\", host, dtmfmode, callerid, callgroup, "
				   + "pickupgroup, \"language\", deny, auth, md5secret, canreinvite, nat, "
				   + "disallow, insecure, trustrpid, progressinband, promiscredir, accountcode, "
				   + "amaflags, incominglimit, restrictcid, mailbox, \"template\", fromdomain, "
				   + "fromuser, mask, port, \"qualify\", defaultip, rtptimeout, rtpholdtimeout, "
                   + "username, secret, allow, permit, context, subscribecontext, phoneconfigid, "
                   + "suspended, transport, encryption, avpf, force_avp, dtlsenable, dtlsverify, "
                   + "dtlssetup, icesupport, directmedia, ipui, qualifyfreq) VALUES"
                   + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        String md5secret = "";

        if(StringUtils.equals(pb.getUsemd5secret(), "yes"))
            md5secret = encryptionComponent.encryptAes(EncryptionUtils.generateAsteriskMD5Secret(pb.getUsername(), pb.getPassword(), log));

        try (PreparedStatement s = con.prepareStatement(sql)) {
        	int i=1;
        	s.setString(i++,pb.getType());
        	s.setString(i++,pb.getHost());
        	s.setString(i++,pb.getDtmfmode());
        	s.setString(i++,pb.getCallerid());
        	s.setString(i++,pb.getCallgroup());
        	s.setString(i++,pb.getPickupgroup());
        	s.setString(i++, pb.getLanguage());
        	s.setString(i++,pb.getDeny());
        	s.setString(i++,pb.getAuth());

            s.setString(i++,md5secret);

        	s.setString(i++,pb.getCanreinvite());
        	s.setString(i++,pb.getNat());
        	s.setString(i++,pb.getDisallow());
        	s.setString(i++,pb.getInsecure());
        	s.setString(i++,pb.getTrustrpid());
        	s.setString(i++,pb.getProgressinband());
        	s.setString(i++,pb.getPromiscredir());
        	s.setString(i++,pb.getAccountcode());
        	s.setString(i++,pb.getAmaflags());
        	s.setString(i++,pb.getIncominglimit());
        	s.setString(i++,pb.getRestrictcid());
        	s.setString(i++,pb.getMailbox());
        	s.setString(i++,pb.getTemplate());
        	s.setString(i++,pb.getFromdomain());
        	s.setString(i++,pb.getFromuser());
        	s.setString(i++,pb.getMask());
        	s.setString(i++,pb.getPort());
        	s.setString(i++,pb.getQualify());
        	s.setString(i++,pb.getDefaultip());
        	s.setString(i++,pb.getRtptimeout());
        	s.setString(i++,pb.getRtpholdtimeout());
        	s.setString(i++,pb.getUsername());

        	s.setString(i++,encryptionComponent.encryptAes(pb.getPassword()));

        	s.setString(i++, pb.getAllow());
        	s.setString(i++, pb.getPermit());
        	s.setString(i++, pb.getContext());
            // Every new account gets this fixed subscribecontext.
            s.setString(i++, "international");
        	s.setInt(i++, pb.getPhoneConfigId());
        	s.setBoolean(i++, pb.isSuspended());
        	s.setString(i++, pb.getTransport());
        	s.setString(i++, pb.getEncryption());
        	s.setString(i++, pb.getAvpf());
        	s.setString(i++, pb.getForce_avp());
        	s.setString(i++, pb.getDtlsenable());
        	s.setString(i++, pb.getDtlsverify());
        	s.setString(i++, pb.getDtlssetup());
        	s.setString(i++, pb.getIcesupport());
        	s.setString(i++, pb.getDirectmedia());
        	s.setString(i++, pb.getIpui());
        	s.setString(i++, pb.getQualifyFreq());

			s.executeUpdate();
        }

		// With PostgreSQL, currval reads the value this session last drew from the sequence. So it
		// must run on the same connection, after the insert. The id is written back into the bean,
		// or -1 if no row comes back.
		try (PreparedStatement s = con.prepareStatement("SELECT currval('sipaccount_id_seq')")) {
			ResultSet rs = s.executeQuery();

			if(rs.next())
				pb.setSipaccountid(rs.getInt(1));
			else
				pb.setSipaccountid(-1);
		}

		return pb.getSipaccountid();
	}


	/**
	 * Case-insensitive check: both sides are upper-cased. The account with the given id is
	 * excluded, so an account being edited may keep its own name. A name used by any provider
	 * config is refused as well. A null username throws before the try. Any error while querying
	 * is only logged, and the name counts as allowed.
	 */
	public boolean isSipUsernameAllowed(int id, String username) {
		username = username.toUpperCase();

		try (Connection con = getConnection()) {
			try (PreparedStatement s = con.prepareStatement("SELECT id FROM sipaccount WHERE id<>? AND upper(username)=?")) {
				s.setInt(1, id);
				s.setString(2, username);

				ResultSet rs = s.executeQuery();
				
				if(rs.next())
					return false;

				try (PreparedStatement ps = con.prepareStatement("SELECT username FROM providerconfig WHERE upper(username)=?")) {
					ps.setString(1, username);
					
					rs = ps.executeQuery();
					
					if(rs.next())
						return false;
				}
			}
			
		} catch (Exception e) {log.error("sipUsernameExists", e);}
		
		return true;
	}


	/**
	 * Returns true even when no row had that id. False only on an SQLException.
	 */
	public boolean deletePhoneDefaultSip(int phonedefaultid) {
		String sql = "DELETE FROM phonedefaultsip WHERE id=?";
		
		try(Connection con = getConnection();
			PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setInt(1, phonedefaultid);
			stmt.executeUpdate();
			return true;
		} catch (SQLException e) {
			log.error("deletePhoneDefaultSip", e);
		}
		return false;
	}

	
	/**
	 * False both when no such account exists and when the lookup fails.
	 */
	public boolean isSipAccountSuspendedForId(int id)
	{
		try (Connection con = getConnection()) {
			return isSipAccountSuspendedForId(id, con);
		} catch (SQLException e) {log.error("isSipAccountSuspendedForId", e);}
		return false;
	}
	
    
    private boolean isSipAccountSuspendedForId(int id, Connection con) throws SQLException
    {
    	String sql = "SELECT suspended FROM sipaccount WHERE id = ?";

        try (PreparedStatement s = con.prepareStatement(sql)) {
			s.setInt(1, id);
			ResultSet rs = s.executeQuery();
			return rs.next() && rs.getBoolean(1);
		}
    }


	/**
	 * Returns null when no row has this id or the query fails. secret and md5secret are decrypted
	 * on read. md5secret may hold the empty string written by insertSip and updateSip.
	 */
	public SipAccountBean getSipAccountForId(int id) {
		SipAccountBean b = null;
		
		String sql = "SELECT id, \"type\", username, secret, context, host, dtmfmode, callerid, "
					+ "callgroup, pickupgroup, \"language\", permit, deny, auth, md5secret, "
					+ "canreinvite, nat, disallow, allow, insecure, trustrpid, progressinband, "
					+ "promiscredir, accountcode, amaflags, incominglimit, restrictcid, "
					+ "mailbox, \"template\", fromdomain, fromuser, mask, port, \"qualify\", "
					+ "defaultip, rtptimeout, rtpholdtimeout, phoneconfigid, suspended, transport, "
                    + "encryption, ipui, qualifyfreq FROM sipaccount WHERE id = ?";
		
		try (Connection con = getConnection();
			 PreparedStatement s = con.prepareStatement(sql)) {
			s.setInt(1, id);

			try (ResultSet rs = s.executeQuery()) {
			 	if(rs.next()) {
			 		b = new SipAccountBean();
			 		
			 		b.setId(rs.getInt(1));
			 		b.setType(rs.getString(2));
			 		b.setUsername(rs.getString(3));
			 		b.setSecret(encryptionComponent.decryptAes(rs.getString(4)));
			 		b.setContext(rs.getString(5));
			 		b.setHost(rs.getString(6));
			 		b.setDtmfmode(rs.getString(7));
			 		b.setCallerid(rs.getString(8));
			 		b.setCallgroup(rs.getString(9));
			 		b.setPickupgroup(rs.getString(10));
			 		b.setLanguage(rs.getString(11));
			 		b.setPermit(rs.getString(12));
			 		b.setDeny(rs.getString(13));
			 		b.setAuth(rs.getString(14));
			 		b.setMd5secret(encryptionComponent.decryptAes(rs.getString(15)));
			 		b.setCanreinvite(rs.getString(16));
			 		b.setNat(rs.getString(17));
			 		b.setDisallow(rs.getString(18));
			 		b.setAllow(rs.getString(19));
			 		b.setInsecure(rs.getString(20));
			 		b.setTrustrpid(rs.getString(21));
			 		b.setProgressinband(rs.getString(22));
			 		b.setPromiscredir(rs.getString(23));
			 		b.setAccountcode(rs.getString(24));
			 		b.setAmaflags(rs.getString(25));
			 		b.setIncominglimit(rs.getString(26));
			 		b.setRestrictcid(rs.getString(27));
			 		b.setMailbox(rs.getString(28));
			 		b.setTemplate(rs.getString(29));
			 		b.setFromdomain(rs.getString(30));
			 		b.setFromuser(rs.getString(31));
			 		b.setMask(rs.getString(32));
			 		b.setPort(rs.getString(33));
			 		b.setQualify(rs.getString(34));
			 		b.setDefaultip(rs.getString(35));
			 		b.setRtptimeout(rs.getString(36));
			 		b.setRtpholdtimeout(rs.getString(37));
			 		
			 		b.setPhoneConfigId(rs.getInt(38));
			 		b.setSuspended(rs.getBoolean(39));

                    // These columns are read by name, so their place in the SELECT list does not
                    // matter.
                    b.setTransport(rs.getString("transport"));
                    b.setEncryption(rs.getString("encryption"));
                    b.setIpui(rs.getString("ipui"));
                    b.setQualifyFreq(rs.getString("qualifyfreq"));
			 	}
			}

		} catch (SQLException e) {
			log.error("getSipAccountForId", e);
		}

		return b;
	}

    /**
     * DISTINCT keeps a person once even when several of their number links point to the same
     * telephone. The WHERE on telephone.telephone drops rows with no matching telephone. Returns
     * an empty list when nothing matches or on error.
     */
    public List<SnomUserListBean> getUserForSipAccount(String sipAccount) {
        List<SnomUserListBean> ret = new ArrayList<>();

        String sql = "SELECT DISTINCT person.familyname, person.firstname, person.accountid FROM person " +
                "INNER JOIN telephonenumber2telephone ON (person.accountid = telephonenumber2telephone.useraccountid) " +
                "LEFT JOIN telephone on (telephonenumber2telephone.telephoneid = telephone.id) "+
                "WHERE telephone.telephone= ? ORDER BY person.familyname";

        try (	Connection con = getConnection(); PreparedStatement s = con.prepareStatement(sql)) {
            s.setString(1, sipAccount);

            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                SnomUserListBean srb = new SnomUserListBean(rs.getString("familyname"), rs.getString("firstname"), rs.getInt("accountid"));
                ret.add(srb);
            }
        } catch (SQLException e) {
            log.error("getUserForPhoneId", e);
        }
        return ret;
    }


    /**
     * The MAC is normalised with CATFormatter before the lookup. Because LIKE is used, any % or _
     * in the formatted value acts as a wildcard. Only the first row is used. Returns "" when
     * nothing matches or on error.
     */
    public String getServerAdress4Mac(String mac) {
        String formattedMac = CATFormatter.formatMacPlain(mac);
        String ipAddress = "";

        String sql = "SELECT serveraddress FROM phoneconfig WHERE mac like ?";

        try (	Connection con = getConnection();
              	PreparedStatement s = con.prepareStatement(sql)) {
            s.setString(1, formattedMac);

            ResultSet rs = s.executeQuery();
            if (rs.next()) {
                ipAddress = rs.getString("serveraddress");
            }

        } catch (SQLException e) {
            log.error("getIPAddress4Mac", e);
        }
        return ipAddress;
    }
    
    /**
     * The SIP username is matched with LIKE, case-sensitively, so wildcards in sipName widen the
     * match. Returns the name of the first matching phone default, or "" if none.
     */
    public String getPhonetype4telephoneId(String sipName) {
        
        String sql = "SELECT pds.name " +
                "FROM phonedefaultsip pds " +
                "JOIN phoneconfig pc ON pc.phoneid =pds.id " +
                "JOIN sipaccount sa ON sa.phoneconfigid = pc.id " +
                "WHERE sa.username LIKE (?)";
        String result = "";
        try (Connection con = getConnection();
                PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, sipName);
            ResultSet rs = stmt.executeQuery();
            if(rs.next()) {
                result = rs.getString(1);
            }
        } catch (SQLException e) {
            log.error("getPhonetype4telephoneId: ", e);
        }
        return result;
    } 
    
    
    
    /**
     * Returns null when no telephone has this id or the query fails.
     */
    public String getPhoneName4telephoneId(int id) {
        String phoneName = null;
        String sql = "SELECT telephone FROM telephone WHERE id = ?";
        try (    Connection con = getConnection();
                PreparedStatement s = con.prepareStatement(sql)) {
            s.setInt(1, id);

            ResultSet rs = s.executeQuery();
            if (rs.next()) {
            	phoneName = rs.getString("telephone");             	
            }            
        } catch (SQLException e) {
            log.error("getPhoneName4telephoneId", e);
        }
        return phoneName;
    }


    /**
     * Only phone configs with at least one SIP account are visited. Configs whose address is not
     * exactly one of localAddresses, including a null address, are set to the first entry. All
     * updates share one transaction. Any exception rolls back every change made in this call.
     */
    public void updateServerAddressInPhoneConfig(List<String> localAddresses) {
        if(localAddresses == null || localAddresses.isEmpty())
            return;

        // A config linked to several SIP accounts appears once per account. It is then checked
        // again each time, and updated at most to the same value.
        String sql = "SELECT pc.id,serveraddress, sa.id FROM phoneconfig pc join sipaccount sa on pc.id=sa.phoneconfigid";
        try(Connection con = getConnection();
            PreparedStatement ps = con.prepareStatement("UPDATE phoneconfig SET serveraddress=? WHERE id = ?");
            PreparedStatement s = con.prepareStatement(sql)) {

            try {
                con.setAutoCommit(false);
                
                try (ResultSet rs = s.executeQuery()) {
                    phoneconfigloop:
                    while (rs.next()) {
                        int phoneConfigId = rs.getInt(1);
                        String serverAddress = rs.getString(2);

                        // keep phone configs that already point to one of the local addresses
                        for (String localAddress : localAddresses) {
                            if (StringUtils.equals(serverAddress, localAddress)) {
                                continue phoneconfigloop;
                            }
                        }

                        ps.setString(1, localAddresses.get(0));
                        ps.setInt(2, phoneConfigId);
                        ps.executeUpdate();
                    }
                    // Commit only after all rows are processed, so a partial rewrite is never
                    // kept.
                    con.commit();
                }
            } catch (Exception e) {
                rollback(con, e);
            }

        } catch (SQLException sqlException) {
            log.error("", sqlException);
        }
    }
    
    /**
     * DISTINCT returns each login once, even if the account links several numbers to this
     * telephone. Returns an empty list on error.
     */
    public List<String> getAccountLogins4Telephone(String sipName) {
        
        String sql = "SELECT DISTINCT a.login " +
                "FROM account AS a " +
                "JOIN telephonenumber2telephone AS tn2t ON a.id = tn2t.useraccountid " +
                "JOIN telephone AS t ON tn2t.telephoneId = t.id " +
                "WHERE t.telephone = ?";
    
        List<String> ret = new ArrayList<>();
        try(	Connection con = getConnection();
                PreparedStatement statement = con.prepareStatement(sql)) {
            statement.setString(1, sipName);
            ResultSet result = statement.executeQuery();

            while (result.next()) { 
                ret.add(result.getString(1));
            }
        } catch (SQLException e) {
            log.error("getUserLogIns4TelephoneId", e);
        }
        return ret;
    }

    /**
     * Maps account id to the external mobile-routing numbers of the telephones linked to it. The
     * set drops numbers that repeat across several links. Accounts without mobile routing do not
     * appear. The join on telephonenumber only requires the linked number row to exist. Returns an
     * empty map on error.
     */
    public Map<Integer, Set<String>> getFMCNumbersMappedByAccountID() {
        Map<Integer, Set<String>> ret = new HashMap<>();

        String sql = "SELECT tmr.externnumber, t2t.useraccountid " +
                    "FROM telephonemobilerouting tmr " +
                    "JOIN telephone t ON tmr.telephoneid=t.id " +
                    "JOIN telephonenumber2telephone t2t ON t2t.telephoneid=t.id "+
                    "JOIN telephonenumber tn ON tn.id=t2t.telephonenumberid";

        try(Connection con = getConnection();
            PreparedStatement statement = con.prepareStatement(sql);
            ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                int accountid = rs.getInt("useraccountid");
                Set<String> numbers = ret.computeIfAbsent(accountid, k -> new HashSet<>());
                numbers.add(rs.getString("externnumber"));
            }
        } catch (SQLException e) {
            log.error("getAllActiveFMCBeansForAccountAndNumber", e);
        }

        return ret;
    }
}
