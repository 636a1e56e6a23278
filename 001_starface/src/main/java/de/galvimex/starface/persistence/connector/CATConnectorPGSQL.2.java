package de.galvimex.starface.persistence.connector;

import callhandling.dataaccesslayer.events.PhoneAssignmentsChangedEventTrigger;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.annotation.SubComponentField;
import de.starface.domainobjects.enums.ForwardType;
import de.starface.domainobjects.mutables.CallForwardBean;
import de.starface.middleware.callforward.CallForwardMiddleware;
import de.galvimex.starface.persistence.databean.config.phone.PhoneBeanLite;
import de.galvimex.starface.persistence.databean.core.CallHandlingAccountBean;
import de.galvimex.starface.persistence.databean.core.CallHandlingPhoneBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.galvimex.starface.util.KeyValueEntry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class CATConnectorPGSQL extends DatabaseHandlerAbstract
{
	@SubComponentField(1)
	PhoneAssignmentsChangedEventTrigger phonesEventTrigger;

	@ComponentField
	CallForwardMiddleware callforwardMiddleware;

	/**
	 * dbId values are compared with telephonenumbertypeid in SQL, so they must not be renumbered.
	 */
	static public enum TelephoneNumberType
	{
		INVALID(0), INTERNAL(1), EXTERNAL(2), RESERVED(3), NT(4), DISPLAY(5), FXO(6);

		private int dbId;

		private TelephoneNumberType(int dbId)
		{
			this.dbId = dbId;
		}

		public int getDbId()
		{
			return dbId;
		}

		/**
		 * Throws for ids outside 0..6. Callers reading telephonenumbertypeid rely on every stored
		 * value having a constant.
		 */
		public static TelephoneNumberType getByDbId(int dbId)
		{
			for (TelephoneNumberType type : values())
			{
				if (type.getDbId() == dbId)
					return type;
			}
			throw new IllegalArgumentException("There is no TelephoneNumberType with dbId=" + dbId);
		}

	};

	public Map<Integer, CallHandlingAccountBean> getAccount2ParamsMap()
	{
		HashMap<Integer, CallHandlingAccountBean> ret = new HashMap<Integer, CallHandlingAccountBean>();
		// Combines three account kinds: persons (type 1), groups (type 5, whose description is put
		// in familyname with a null firstname), and remote persons/groups. For remote accounts the
		// site prefix is concatenated before the internal number and localaccount is false. Ids of
		// 0 or below are excluded.
		String sql = "SELECT a.id AS accountid, tn.extention AS internExtention, tn2.extention AS externExtention, t.telephone, p.firstname, p.familyname, true AS localaccount, a.dnd, a.accounttypeid FROM account a JOIN telephonenumber tn ON a.primaryinternalnumberid=tn.id JOIN telephonenumber tn2 ON a.primaryexternalnumberid=tn2.id JOIN telephone t ON a.primarytelephoneid=t.id JOIN person p ON a.id = p.accountid WHERE a.id > 0 AND accounttypeid = 1 UNION SELECT a.id AS accountid, tn.extention AS internExtention, tn2.extention AS externExtention, t.telephone, null, lg.description, true AS localaccount, a.dnd, a.accounttypeid FROM account a JOIN telephonenumber tn ON a.primaryinternalnumberid=tn.id JOIN telephonenumber tn2 ON a.primaryexternalnumberid=tn2.id JOIN telephone t ON a.primarytelephoneid=t.id JOIN logicalgroup lg ON a.id = lg.accountid WHERE a.id > 0 AND accounttypeid = 5 UNION SELECT a.id AS accountid, s.prefix || r.internalnumber AS internExtention, r.externalnumber AS externExtention, t.telephone, p.firstname, p.familyname, false AS localaccount, a.dnd, a.accounttypeid FROM account a JOIN remote_account r ON a.id=r.accountid  JOIN site s ON r.siteuuid=s.uuid JOIN telephone t ON a.primarytelephoneid=t.id JOIN person p ON a.id = p.accountid WHERE a.id > 0 AND (accounttypeid = ? OR accounttypeid=?)";
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setInt(1, PersonAndAccountHandler.AccountType.REMOTE_PERSON.getDbId());
			stmt.setInt(2, PersonAndAccountHandler.AccountType.REMOTE_GROUP.getDbId());

			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
				{
					Integer accountid = rs.getInt("accountid");
					String internNumber = rs.getString("internExtention");
					String externNumber = rs.getString("externExtention");
					String telephoneName = rs.getString("telephone");
					String firstname = rs.getString("firstname");
					String familyname = rs.getString("familyname");
					boolean localAccount = rs.getBoolean("localaccount");
					boolean dnd = rs.getBoolean("dnd");
					int accounttypeid = rs.getInt("accounttypeid");
					// The stored external extension may list several numbers separated by commas.
					// Only the first is kept, so "123,456" becomes "123".
					if (StringUtils.contains(externNumber, ","))
					{
						externNumber = StringUtils.substringBefore(externNumber, ",");
					}
					ret.put(accountid, new CallHandlingAccountBean(accountid, internNumber, externNumber,
					        telephoneName, firstname, familyname, localAccount, dnd,
					        PersonAndAccountHandler.AccountType.getByDbId(accounttypeid)));
				}

				// Second pass adds phones to the accounts built above, so it must run after the
				// first result is complete.
				sql = "SELECT DISTINCT accountid, telephone, groupaccountid, active FROM v_account2phonenumbertelephone WHERE telephone != 'SIP/default'";

				try (PreparedStatement stmt2 = con.prepareStatement(sql);
						ResultSet rs2 = stmt2.executeQuery())
				{
					while (rs2.next())
					{
						Integer accountid = rs2.getInt("accountid");
						String telephoneName = rs2.getString("telephone");
						Integer groupaccountid = rs2.getInt("groupaccountid");
						boolean active = rs2.getBoolean("active");
						// A positive groupaccountid sends the phone to the group's entry instead
						// of the user's. A NULL column reads as 0 through getInt, so it takes the
						// user branch. Rows whose target account is not in the map are dropped
						// without notice.
						if (groupaccountid > 0)
						{
							if (ret.containsKey(groupaccountid))
							{
								ret.get(groupaccountid).addTelephone(telephoneName);
								if (active)
								{
									ret.get(groupaccountid).addActiveTelephone(telephoneName);
								}
							}
						}
						else
						{
							if (ret.containsKey(accountid))
							{
								ret.get(accountid).addTelephone(telephoneName);
								if (active)
								{
									ret.get(accountid).addActiveTelephone(telephoneName);
								}
							}
						}
					}
				}
			}
		}
		catch (SQLException e)
		{
			// On a database error the map built so far is returned, possibly partial or empty.
			log.error("getAccount2ParamsMap", e);
		}
		return ret;
	}

	public PhoneAssignmentsChangedEventTrigger getPhonesEventTrigger()
	{
		return phonesEventTrigger;
	}

	public Map<String, CallHandlingPhoneBean> getPhone2ParamsMap()
	{
		HashMap<String, CallHandlingPhoneBean> ret = new HashMap<String, CallHandlingPhoneBean>();
		// The min(id) subquery keeps only the first assignment row per phone. Unassigned SIP
		// phones come through the RIGHT JOIN with a NULL account. The second part adds non-SIP
		// phones, with autoanswer fixed to 'no' and the description as type.
		String sql = "SELECT t2t.useraccountid, t.telephone, t.description, pds.autoanswer, pds.name as typ FROM telephonenumber2telephone t2t RIGHT JOIN telephone t ON t.id = t2t.telephoneid JOIN sipaccount sa ON t.telephone='SIP/'||sa.username JOIN phoneconfig pc ON sa.phoneconfigid = pc.id JOIN phonedefaultsip pds ON pc.phoneid = pds.id WHERE (t2t.id IN ( SELECT min(telephonenumber2telephone.id) AS min FROM telephonenumber2telephone GROUP BY telephonenumber2telephone.telephoneid)) OR t2t.useraccountid IS NULL "
		        + "UNION "
		        + "SELECT t2t.useraccountid, t.telephone, t.description, 'no' as autoanswer, t.description as typ FROM telephonenumber2telephone t2t JOIN telephone t ON t.id = t2t.telephoneid WHERE (t2t.id IN ( SELECT min(telephonenumber2telephone.id) AS min FROM telephonenumber2telephone GROUP BY telephonenumber2telephone.telephoneid)) AND t2t.useraccountid > 0 AND t.telephone NOT LIKE '%SIP/%'";
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql);
				ResultSet rs = stmt.executeQuery())
		{
			while (rs.next())
			{
				// A NULL useraccountid is read as 0.
				Integer accountId = rs.getInt("useraccountid");
				String phone = rs.getString("telephone");
				String description = rs.getString("description");
				String autoanswer = rs.getString("autoanswer");
				String typ = rs.getString("typ");
				// Only "yes", in any case, enables auto-answer. NULL or any other value disables
				// it.
				if (StringUtils.equalsIgnoreCase("yes", autoanswer))
				{
					// A phone appearing in both union parts is overwritten by whichever row comes
					// last.
					ret.put(phone, new CallHandlingPhoneBean(phone, accountId, description, typ, true));
				}
				else
				{
					ret.put(phone, new CallHandlingPhoneBean(phone, accountId, description, typ, false));
				}
			}
		}
		catch (SQLException e)
		{
			log.error("getPhone2ParamsMap", e);
		}
		return ret;
	}

	public List<KeyValueEntry<String, String>> getPrimaryPhonesForAccountId(int accountId)
	{
		List<KeyValueEntry<String, String>> list = new ArrayList<>();
		// Only SIP phones whose first assignment row belongs to the given account are returned, as
		// pairs of phone name and device type name.
		String sql = "SELECT t.telephone, pds.name as typ FROM telephonenumber2telephone t2t RIGHT JOIN telephone t ON t.id = t2t.telephoneid JOIN sipaccount sa ON t.telephone='SIP/'||sa.username JOIN phoneconfig pc ON sa.phoneconfigid = pc.id JOIN phonedefaultsip pds ON pc.phoneid = pds.id WHERE (t2t.id IN ( SELECT min(telephonenumber2telephone.id) AS min FROM telephonenumber2telephone GROUP BY telephonenumber2telephone.telephoneid)) AND t2t.useraccountid =?";
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setInt(1, accountId);
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
				{
					KeyValueEntry<String, String> kv = new KeyValueEntry<>(rs.getString("telephone"), rs.getString("typ"));
					list.add(kv);
				}
			}
		}
		catch (SQLException e)
		{
			log.error("getPhone2ParamsMap", e);
		}
		return list;
	}

	private boolean createPhoneNumberAssignmentImpl(int groupaccountId, int useraccountId,
	        PhoneNumberBeanLite number, PhoneBeanLite phone, Connection con) throws SQLException
	{
		assert (number != null);
		assert (phone != null);
		assert (groupaccountId > 0 || useraccountId > 0);
		assert (con != null);

		// Rejects the number if any row binds it to a different group or user account. Reassigning
		// a number therefore needs the old row removed first.
		String sql = "SELECT id FROM telephonenumber2telephone WHERE (groupaccountid <> ? OR useraccountid <> ?) AND telephonenumberid = ?";
		try
		{
			try (PreparedStatement s = con.prepareStatement(sql))
			{
				if (log.isDebugEnabled())
				{
					log.debug("createPhoneNumberAssignmentImpl: " + sql);
				}
				s.setInt(1, groupaccountId);
				s.setInt(2, useraccountId);
				s.setInt(3, number.getId());
				try (ResultSet result = s.executeQuery())
				{
					if (result.next())
					{
						if (log.isDebugEnabled())
						{
							log.debug("createPhoneNumberAssignmentImpl: Called with illelgal argument number=" + number.getPhoneNumber());
						}
						throw new IllegalArgumentException("Number " + number.getPhoneNumber() + " (id "
						        + number.getId() + ") is already assigned to account " + result.getInt(1));
					}

					// The id is drawn from the table's sequence inside the INSERT.
					sql = "INSERT INTO telephonenumber2telephone (groupaccountid, useraccountid, telephoneid, telephonenumberid, id) VALUES (?,?,?,?,(SELECT nextval('telephonenumber2telephone_id_seq')))";
					try (PreparedStatement s2 = con.prepareStatement(sql))
					{
						s2.setInt(1, groupaccountId);
						s2.setInt(2, useraccountId);
						s2.setInt(3, phone.getId());
						s2.setInt(4, number.getId());
						if (log.isDebugEnabled())
						{
							log.debug("createPhoneNumberAssignmentImpl: " + sql);
						}
						return s2.executeUpdate() > 0;
					}
				}
			}
		}
		catch (SQLException e)
		{
			log.error("createPhoneNumberAssignmentImpl", e);
			throw e;
		}
	}

	private boolean savePhoneNumberAssignmentImpl(int groupaccountId, int useraccountId,
	        PhoneNumberBeanLite number, PhoneBeanLite phone, Connection con) throws SQLException
	{
		assert (groupaccountId > 0 || useraccountId > 0);
		assert (number != null);
		assert (phone != null);
		assert (con != null);

		boolean changed = false;

		String sql = "SELECT id FROM telephonenumber2telephone WHERE groupaccountid = ? AND useraccountid = ? AND telephoneid = ? AND telephonenumberid = ?";
		try
		{
			try (PreparedStatement s = con.prepareStatement(sql))
			{
				s.setInt(1, groupaccountId);
				s.setInt(2, useraccountId);
				s.setInt(3, phone.getId());
				s.setInt(4, number.getId());
				try (ResultSet result = s.executeQuery())
				{
					if (log.isDebugEnabled())
					{
						log.debug("savePhoneNumberAssignmentImpl: " + sql);
					}
					// If the identical row already exists, nothing is inserted and changed stays
					// false. Forwards are still refreshed in both cases.
					if (!result.next())
					{
						changed = createPhoneNumberAssignmentImpl(groupaccountId, useraccountId, number, phone, con);
					}

					updateOrCreateForwards(useraccountId, number);
				}
			}
		}
		catch (SQLException e)
		{
			log.error("savePhoneNumberAssignmentImpl", e);
			throw e;
		}

		return changed;
	}

	/**
	 * Always saves exactly three forwards (ALWAYS, BUSY, TIMEOUT) for the number. The flag passed
	 * to makeForward is true only when a user account is involved.
	 */
	void updateOrCreateForwards(int userAccountId, PhoneNumberBeanLite number)
	{
		List<CallForwardBean> existingForwards = callforwardMiddleware.getCallForwardsForTelephoneNumberId(number.getId());

		CallForwardBean always = callforwardMiddleware.makeForward(number.getId(), ForwardType.ALWAYS, userAccountId > 0);
		CallForwardBean busy = callforwardMiddleware.makeForward(number.getId(), ForwardType.BUSY, userAccountId > 0);
		CallForwardBean timeout = callforwardMiddleware.makeForward(number.getId(), ForwardType.TIMEOUT, userAccountId > 0);

		if (!existingForwards.isEmpty())
		{

			// Existing forward ids are reused so that saveCallForwards updates rows for this
			// number instead of adding duplicates. Where no forward of a type exists yet, orElse
			// keeps the new bean's own id.
			always.setId(existingForwards.stream().filter(fwd -> fwd.getForwardtype() == ForwardType.ALWAYS).findAny().orElse(always).getId());
			busy.setId(existingForwards.stream().filter(fwd -> fwd.getForwardtype() == ForwardType.BUSY).findAny().orElse(busy).getId());
			timeout.setId(existingForwards.stream().filter(fwd -> fwd.getForwardtype() == ForwardType.TIMEOUT).findAny().orElse(timeout).getId());
		}

		callforwardMiddleware.saveCallForwards(Stream.of(always, busy, timeout).collect(Collectors.toList()));
	}

	boolean saveExternalPhoneNumberAssignmentsImpl(int groupaccountId, int useraccountId,
	        List<PhoneNumberBeanLite> numbers, List<PhoneBeanLite> phones, Connection con)
	        throws SQLException
	{
		assert (numbers != null);
		assert (phones != null);
		assert (groupaccountId > 0 || useraccountId > 0);
		assert (con != null);
		assert (numbers.size() == phones.size());

		StringBuilder sql = new StringBuilder(
		        "DELETE FROM telephonenumber2telephone WHERE groupaccountid = ? AND useraccountid = ?");
		// Every number is type-checked before any statement runs. A single non-external entry
		// throws before the DELETE, so this method changes nothing in that case.
		for (int i = 0; i < numbers.size(); i++)
		{
			int phoneNumberId = numbers.get(i).getId();
			TelephoneNumberType phoneNumberType = getPhoneNumberTypeByIdImpl(phoneNumberId, con);
			if (phoneNumberType != TelephoneNumberType.EXTERNAL)
			{
				if (log.isDebugEnabled())
				{
					log.debug("saveExternalPhoneNumberAssignmentsImpl: Called with illegal argument. " + numbers.get(i) + "is not an external phone number.");
				}
				throw new IllegalArgumentException(numbers.get(i)
				        + " (id " + (numbers.get(i)).getId() + ") is not an external phone number!");
			}

			// Each kept number/phone pair adds one exclusion clause. With two pairs the statement
			// takes 2 + 2*2 + 1 = 7 parameters, bound in the same order below.
			sql.append(" AND (telephonenumberid <> ? OR telephoneid <> ?)");
		}
		sql.append(
		        " AND telephonenumberid IN (SELECT id FROM telephonenumber WHERE telephonenumbertypeid = ?)");
		if (log.isDebugEnabled())
		{
			log.debug("saveExternalPhoneNumberAssignmentsImpl: " + sql);
		}
		try
		{
			try (PreparedStatement s = con.prepareStatement(sql.toString()))
			{
				int parameterIndex = 1;
				s.setInt(parameterIndex++, groupaccountId);
				s.setInt(parameterIndex++, useraccountId);
				for (int i = 0; i < numbers.size(); i++)
				{
					int phoneNumberId = numbers.get(i).getId();
					int phoneId = phones.get(i).getId();
					s.setInt(parameterIndex++, phoneNumberId);
					s.setInt(parameterIndex++, phoneId);
				}

				s.setInt(parameterIndex, TelephoneNumberType.EXTERNAL.getDbId());
				boolean changed = s.executeUpdate() > 0;
				// Neuanlegen der Verbindungen
				for (int i = 0; i < numbers.size(); i++)
				{
					// The call comes before "|| changed" so it runs for every pair. The other way
					// round, short-circuiting would skip the remaining saves once changed is true.
					changed = savePhoneNumberAssignmentImpl(groupaccountId, useraccountId,
					        numbers.get(i), phones.get(i), con) || changed;
				}

				// The first number in the list becomes the primary external number. An empty list
				// still deletes all external assignments of the account but leaves the primary
				// untouched.
				if (!numbers.isEmpty())
				{
					int phoneNumberId = numbers.get(0).getId();
					String updatesql = "UPDATE account SET primaryexternalnumberid = ? WHERE id = ?";
					try (PreparedStatement s2 = con.prepareStatement(updatesql))
					{
						s2.setInt(1, phoneNumberId);
						// A groupaccountId of 0 means the assignment belongs to the user account.
						// Otherwise the group account is updated.
						s2.setInt(2, groupaccountId == 0 ? useraccountId : groupaccountId);
						s2.executeUpdate();
					}
				}
				return changed;
			}
		}
		catch (SQLException e)
		{
			log.error("saveExternalPhoneNumberAssignmentsImpl", e);
			throw e;
		}
	}

	public boolean isGroupNumber(int telephonenumberId)
	{
		String sql = "SELECT telephonenumberid FROM telephonenumber2telephone WHERE telephonenumberid = ? AND groupaccountid != 0";
		try (Connection con = getConnection();
				PreparedStatement ps = con.prepareStatement(sql))
		{
			ps.setInt(1, telephonenumberId);
			try (ResultSet rs = ps.executeQuery())
			{
				// True if any assignment of this number has a non-zero group account.
				return rs.next();
			}
		}
		catch (Exception e)
		{
			// Any failure, including a connection error, is reported as "not a group number".
			log.error(e);
			return false;
		}
	}

	private TelephoneNumberType getPhoneNumberTypeByIdImpl(int phoneNumberId, Connection con) throws SQLException
	{
		assert (con != null);

		String sql = "SELECT telephonenumbertypeid FROM telephonenumber WHERE id = ?";
		try
		{
			try (PreparedStatement s = con.prepareStatement(sql))
			{
				s.setInt(1, phoneNumberId);
				try (ResultSet result = s.executeQuery())
				{
					if (log.isDebugEnabled())
					{
						log.debug("getPhoneNumberTypeByIdImpl: " + sql);
					}
					// A missing row leaves the id at 0, which maps to INVALID instead of failing.
					// A stored id with no enum constant throws IllegalArgumentException.
					int phoneNumberTypeId = 0;
					if (result.next())
					{
						phoneNumberTypeId = result.getInt("telephonenumbertypeid");
					}
					return TelephoneNumberType.getByDbId(phoneNumberTypeId);
				}
			}
		}
		catch (SQLException e)
		{
			log.error("getPhoneNumberTypeByIdImpl", e);
			throw e;
		}
	}

	void saveInternalPhoneNumberAssignmentImpl(int groupaccountId, int useraccountId,
	        PhoneNumberBeanLite number, PhoneBeanLite phone, Connection con) throws SQLException
	{
		assert (groupaccountId > 0 || useraccountId > 0);
		assert (number != null);
		assert (phone != null);
		assert (con != null);

		// Removes this account's other internal assignments, so after the save exactly one
		// internal number/phone pair remains. External rows are not touched by the type filter.
		String sql = "DELETE FROM telephonenumber2telephone WHERE groupaccountid = ? AND useraccountid = ? AND (telephonenumberid <> ? OR telephoneid <> ?) AND telephonenumberid IN (SELECT id FROM telephonenumber WHERE telephonenumbertypeid = ?)";
		try
		{
			try (PreparedStatement s = con.prepareStatement(sql))
			{
				int phoneNumberId = number.getId();
				TelephoneNumberType phoneNumberType = getPhoneNumberTypeByIdImpl(phoneNumberId,
				        con);

				int phoneId = phone.getId();

				// The check runs before executeUpdate, so a non-internal number leaves the table
				// unchanged.
				if (phoneNumberType != TelephoneNumberType.INTERNAL)
				{
					if (log.isDebugEnabled())
					{
						log.debug("saveInternalPhoneNumberAssignmentImpl: Called with illegal argument." + number + " is not an internal phone number.");
					}
					throw new IllegalArgumentException(number.getPhoneNumber() + " (id "
					        + number.getId() + ") is not an internal phone number!");
				}
				s.setInt(1, groupaccountId);
				s.setInt(2, useraccountId);
				s.setInt(3, phoneNumberId);
				s.setInt(4, phoneId);
				s.setInt(5, TelephoneNumberType.INTERNAL.getDbId());
				if (log.isDebugEnabled())
				{
					log.debug("Kontrolle: " + sql);
				}
				if (log.isDebugEnabled())
				{
					log.debug("saveInternalPhoneNumberAssignmentImpl: " + sql);
				}
				s.executeUpdate();
				savePhoneNumberAssignmentImpl(groupaccountId, useraccountId, number, phone, con);

				sql = "UPDATE account SET primaryinternalnumberid = ? WHERE id = ?";
				try (PreparedStatement s2 = con.prepareStatement(sql))
				{
					s2.setInt(1, phoneNumberId);
					s2.setInt(2, groupaccountId == 0 ? useraccountId : groupaccountId);
					if (log.isDebugEnabled())
					{
						log.debug("saveInternalPhoneNumberAssignmentImpl: " + sql);
					}
					s2.executeUpdate();
				}
			}
		}
		catch (SQLException e)
		{
			log.error("saveInternalPhoneNumberAssignmentImpl", e);
			throw e;
		}
	}
}
