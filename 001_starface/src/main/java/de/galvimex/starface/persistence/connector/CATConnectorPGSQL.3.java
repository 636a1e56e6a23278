package de.galvimex.starface.persistence.connector;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.annotation.SubComponentField;
import de.galvimex.starface.persistence.connector.events.DisplayNumberChangedEvent;
import de.galvimex.starface.persistence.connector.events.triggers.DisplayNumberChangedEventTrigger;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads and writes telephone numbers and account display numbers with PostgreSQL queries, for
 * example the extention::int8 casts. Read methods never throw on an SQLException; they log it and
 * return an empty list, 0 or "0".
 */
public class CATConnectorPGSQL extends DatabaseHandlerAbstract
{

	@SubComponentField(2)
	DisplayNumberChangedEventTrigger displayNumberEventTrigger;

	@ComponentField
	WireSettingsHandler wireSettingsHandler;

	public enum TelephoneNumberType
	{
		/**
		 * Each dbId is the value stored in telephonenumber.telephonenumbertypeid, so the numbers
		 * must match the database rows and must not be renumbered.
		 */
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
		 * @param dbId as in DB
		 */
		public static TelephoneNumberType getByDbId(int dbId)
		{
			// Scans all values; an unknown dbId throws IllegalArgumentException and never yields
			// null.
			for (TelephoneNumberType type : TelephoneNumberType.values())
			{
				if (type.getDbId() == dbId)
				{
					return type;
				}
			}
			throw new IllegalArgumentException("There is no TelephoneNumberType with dbId=" + dbId);
		}
	}

	/**
	 * Get all internal phone numbers which are saved on the PBX instance, are no primary internal
	 * number of any account, are not associated with any user or group (in TN2TN), not used for any
	 * service (in TN2Service) and have no line configuration. Special rate numbers are skipped.
	 *
	 * @return the list of available internal phone numbers.
	 */
	public List<PhoneNumberBeanLite> getAvailableInternalPhoneNumbers()
	{
		// This query will get us all available internal phone numbers
		String sql = "SELECT id, extention FROM telephonenumber WHERE telephonenumbertypeid = ? AND id NOT IN "
				+ "(SELECT primaryinternalnumberid FROM account) AND " + "id NOT IN (SELECT telephonenumberid FROM telephonenumber2telephone)  AND " + "id NOT IN (SELECT telephonenumberid FROM telephonenumber2service) AND lineconfigurationid = 0 ORDER BY extention::int8";

		List<PhoneNumberBeanLite> l = new ArrayList<PhoneNumberBeanLite>();
		// A null pattern disables the special rate filter. Filtering in Java after the query keeps
		// the numeric order from ORDER BY.
		Pattern pattern = createSpecialRateNumberPatternBySystemCountry();
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql))
		{
			// The query orders by extention::int8, so "9" sorts before "10". Every extension it
			// matches must be numeric, or the query fails and an empty list is returned.
			stmt.setInt(1, TelephoneNumberType.INTERNAL.getDbId());
			try (ResultSet result = stmt.executeQuery())
			{
				if (log.isDebugEnabled())
				{
					log.debug("getAvailableInternalPhoneNumbers: " + sql);
				}
				while (result.next())
				{
					// trimToEmpty turns a null extension into "" so the matcher cannot fail on it.
					// The trimmed value is what gets stored in the bean.
					String extension = StringUtils.trimToEmpty(result.getString("extention"));
					// Do not add special numbers to availables
					if ((pattern != null) && pattern.matcher(extension).matches())
					{
						continue;
					}
					else
					{
						PhoneNumberBeanLite number = new PhoneNumberBeanLite();
						number.setId(result.getInt("id"));
						number.setPhoneNumber(extension);
						number.setType(TelephoneNumberType.INTERNAL);
						l.add(number);
					}
				}
			}
		}
		catch (SQLException e)
		{
			log.error("getAvailableInternalPhoneNumbers", e);
		}
		return l;
	}

	public List<PhoneNumberBeanLite> getAvailableInternalPhoneNumbersWithoutService()
	{
		// This query will get us all available internal phone numbers, ignoring services
		String sql = "SELECT id, extention FROM telephonenumber WHERE telephonenumbertypeid = ? AND id NOT IN "
				+ "(SELECT primaryinternalnumberid FROM account) AND " + "id NOT IN (SELECT telephonenumberid FROM telephonenumber2telephone)  AND " + "lineconfigurationid = 0 ORDER BY extention::int8";

		List<PhoneNumberBeanLite> l = new ArrayList<PhoneNumberBeanLite>();
		// Same as getAvailableInternalPhoneNumbers, except that numbers bound to a service in
		// telephonenumber2service still count as available.
		Pattern pattern = createSpecialRateNumberPatternBySystemCountry();
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setInt(1, TelephoneNumberType.INTERNAL.getDbId());
			try (ResultSet result = stmt.executeQuery())
			{

				if (log.isDebugEnabled())
				{
					log.debug("getAvailableInternalPhoneNumbers: " + sql);
				}

				while (result.next())
				{
					String extention = StringUtils.trimToEmpty(result.getString("extention"));
					// Do not add special numbers to availables
					if ((pattern != null) && pattern.matcher(extention).matches())
					{
						continue;
					}
					else
					{
						PhoneNumberBeanLite number = new PhoneNumberBeanLite();
						number.setId(result.getInt("id"));
						number.setPhoneNumber(extention);
						number.setType(TelephoneNumberType.INTERNAL);

						l.add(number);
					}

				}
			}
		}
		catch (SQLException e)
		{
			log.error("getAvailableInternalPhoneNumbers", e);
		}
		return l;
	}

	/**
	 * gets a list of all assigned internal phone numbers on the instance i.e. numbers that are
	 * associated with a user, group or service.
	 */
	public List<PhoneNumberBeanLite> getAssignedInternalNumbers()
	{
		// This query will get us all assigned internal phone numbers
		String sql = "SELECT  id, extention FROM  telephonenumber WHERE  telephonenumbertypeid = 1 AND lineconfigurationid = 0 AND id != 0 AND extention IS NOT NULL AND extention != ' ' "
				+ "AND (id IN  (SELECT primaryinternalnumberid FROM account) OR id IN  (SELECT telephonenumberid FROM telephonenumber2telephone) OR id IN  (SELECT telephonenumberid FROM telephonenumber2service))"
				+ " ORDER BY extention::int8;";

		// The literal 1 in the query is INTERNAL's dbId and has to follow it if that changes. Rows
		// with id 0, a null extension or a single-space extension are left out. Extensions are
		// stored untrimmed and no special rate filter is applied.
		List<PhoneNumberBeanLite> list = new LinkedList<>();
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql);
				ResultSet result = stmt.executeQuery();)
		{
			if (log.isDebugEnabled())
			{
				log.debug("getAssignedInternalNumbers: " + sql);
			}

			while (result.next())
			{
				PhoneNumberBeanLite number = new PhoneNumberBeanLite();
				number.setId(result.getInt("id"));
				number.setPhoneNumber(result.getString("extention"));
				number.setType(TelephoneNumberType.INTERNAL);
				list.add(number);
			}
		}
		catch (SQLException e)
		{
			log.error("getAssignedInternalNumbers", e);
		}

		return list;

	}

	public List<PhoneNumberBeanLite> getAllInternalNumbers()
	{
		// This query will get us all internal phone numbers
		String sql = "SELECT id, extention FROM telephonenumber WHERE telephonenumbertypeid = ? order by extention::int8";

		// Returns every internal number with no filtering. Extensions are untrimmed and may be
		// null. A failure is logged as a warning, not an error.
		List<PhoneNumberBeanLite> l = new ArrayList<PhoneNumberBeanLite>();
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setInt(1, TelephoneNumberType.INTERNAL.getDbId());
			try (ResultSet result = stmt.executeQuery())
			{
				if (log.isDebugEnabled())
				{
					log.debug("getAvailableInternalPhoneNumbers: " + sql);
				}
				while (result.next())
				{
					PhoneNumberBeanLite number = new PhoneNumberBeanLite();
					number.setId(result.getInt("id"));
					number.setPhoneNumber(result.getString("extention"));
					number.setType(TelephoneNumberType.INTERNAL);
					l.add(number);
				}
			}
		}
		catch (SQLException e)
		{
			log.warn("getAllInternalNumbers", e);
		}
		return l;
	}

	public int getDisplayNumberIdForAccountId(int accountId)
	{
		if (accountId < 1)
		{
			log.debug("getDisplayNumberIdForAccountId: Called with illegal argument accountId=" + accountId);
			throw new IllegalArgumentException("accountId is not a legal user id.");
		}
		// Stays 0 when the account has no row, when the column is SQL NULL (getInt maps NULL to 0)
		// or when the query fails, so 0 means no display number is known.
		int displayNumberId = 0;
		String sql = "SELECT displaynumberid FROM account WHERE id = ?";
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setInt(1, accountId);
			try (ResultSet result = stmt.executeQuery())
			{
				if (log.isDebugEnabled())
				{
					log.debug("getDisplayNumberIdForAccountId: " + sql);
				}
				if (result.next())
				{
					displayNumberId = result.getInt("displaynumberid");
					if (log.isDebugEnabled())
					{
						log.debug("getDisplayNumberIdForAccountId gets number: " + displayNumberId);
					}
				}
				else
				{
					// The info message is only written when debug logging is enabled.
					if (log.isDebugEnabled())
					{
						log.info("getDisplayNumberIdForAccountId: Called with illegal argument accountId=" + accountId + ". Probably this is a group account.");
					}
				}
			}
		}
		catch (SQLException e)
		{
			log.error("getDisplayNumberIdForAccountId", e);
		}
		return displayNumberId;
	}

	public String getDisplayNumberForAccountId(int accountId, boolean attachCountryAndAreaCode)
	{
		if (accountId < 1)
		{
			log.debug("getDisplayNumberForAccountId: Called with illegal argument accountId=" + accountId);
			throw new IllegalArgumentException("accountId is not a legal user id.");
		}
		// Both joins are inner joins, so an account whose display number has no number block gives
		// no row and returns "0".
		String displayNumber = "0";
		String sql = "SELECT nb.exitcode, nb.countrycode, nb.localareacode, tn.extention FROM telephonenumber tn JOIN " + "account a ON a.displaynumberid=tn.id JOIN numberblocks nb ON nb.id=tn.numberblockid WHERE a.id=?";
		if (log.isDebugEnabled())
		{
			log.debug("getDisplayNumberForAccountId: " + sql);
		}
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setInt(1, accountId);

			try (ResultSet result = stmt.executeQuery();)
			{
				if (result.next())
				{
					// An extension of "0" is returned bare even when prefixes are requested, so
					// the "no number" marker never gets a prefix attached.
					if (!attachCountryAndAreaCode || result.getString("extention").equals("0"))
					{
						displayNumber = result.getString("extention");
					}
					else
					{
						// The parts are joined with no separators. For example exitcode "00",
						// countrycode "49", localareacode "30" and extension "123" give "0049
						// 30123" without the space, i.e. "004930123".
						displayNumber = result.getString("exitcode") + result.getString("countrycode") + result.getString("localareacode") + result.getString("extention");
					}
					if (log.isDebugEnabled())
					{
						log.debug("getDisplayNumberForAccountId gets number: " + displayNumber);
					}
				}
				else
				{
					if (log.isDebugEnabled())
					{
						log.info("getDisplayNumberForAccountId: Called with illegal argument accountId=" + accountId + ". Probably this is a group account.");
					}
				}
			}
		}
		catch (SQLException e)
		{
			log.error("getDisplayNumberForAccountId", e);
		}
		return displayNumber;
	}

	public boolean saveDisplayNumberIdForAccountId(int accountId, int displayNumberId, boolean useMetaUpdater)
	{
		if (accountId < 1)
		{
			if (log.isDebugEnabled())
			{
				log.debug("saveDisplayNumberIdForAccountId: Called with illegal argument accountId=" + accountId);
			}
			throw new IllegalArgumentException("accountId is not a legal account id.");
		}
		// An id of 0 is allowed, so an account's display number can be reset to the same 0 the
		// getters report for "none".
		if (displayNumberId < 0)
		{
			if (log.isErrorEnabled())
			{
				log.error("saveDisplayNumberIdForAccountId: Called with illegal argument displayNumberId=" + displayNumberId);
			}
			throw new IllegalArgumentException(displayNumberId + " is not a legal phone number id!");
		}
		String sql = "UPDATE account SET displaynumberid=? WHERE id = ?";
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql))
		{
			if (log.isDebugEnabled())
			{
				log.debug("saveDisplayNumberIdForAccountId: " + sql);
			}
			stmt.setInt(1, displayNumberId);
			stmt.setInt(2, accountId);

			// The update count is ignored. A return of true means the statement ran, not that an
			// account row changed.
			stmt.executeUpdate();

			// The trigger fires only on request and only after the update has succeeded.
			if (useMetaUpdater)
			{
				displayNumberEventTrigger.sendDisplayNumberChangedEvent(accountId);
			}
		}
		catch (SQLException e)
		{
			if (log.isErrorEnabled())
			{
				log.error("saveDisplayNumberIdForAccountId", e);
			}
			return false;
		}

		// Runs only when no SQLException occurred, so a failed update publishes no event and
		// returns false.
		eventService.publish(new DisplayNumberChangedEvent(accountId), log);

		return true;
	}

	/**
	 * Loads from the db all account ids which are linked to the telephone numbers designated by the
	 * given ids.
	 * 
	 * @param phoneNumberIds
	 * @return the collection of all account ids for the given phone number ids. This collection may
	 *         be empty.
	 */
	public Collection<Integer> getAllAccountIdsForPhoneNumberIds(Collection<Integer> phoneNumberIds)
	{
		// A set, so an account linked to several of the given numbers appears once.
		Set<Integer> accountIds = new HashSet<Integer>();
		Connection con = null;
		try
		{
			// One connection serves every lookup. The first failure ends the loop and returns the
			// ids gathered so far. Because Exception is caught, a null collection or null element
			// also ends up here.
			con = getConnection();

			for (Integer phoneNumberId : phoneNumberIds)
			{
				Set<Integer> currentAccountIds = getAllAccountIdsForPhoneNumberIdImpl(phoneNumberId, con);
				accountIds.addAll(currentAccountIds);
			}
		}
		catch (Exception e)
		{
			log.error("getAccountIdsForPhoneNumberIds", e);
		}
		finally
		{
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException e)
				{
					log.error("getAccountIdsForPhoneNumberIds", e);
				}
			}
		}
		return accountIds;
	}

	/**
	 * Loads from the db all account ids which are linked to the telephone number with the given
	 * phone number id. This method does not take care of opening and closing db connections. This
	 * has to be done by caller.
	 * 
	 * @param con the connection against which to perform the SQL request.
	 * @param phoneNumberId
	 * @return the collection of all account ids for the given phone number id. This collection may
	 *         be empty.
	 * @throws SQLException
	 */
	private Set<Integer> getAllAccountIdsForPhoneNumberIdImpl(int phoneNumberId, Connection con) throws SQLException
	{
		Set<Integer> accountIds = new HashSet<Integer>();
		String sql = "SELECT useraccountid, groupaccountid FROM telephonenumber2telephone WHERE telephonenumberid = ?";

		if (log.isDebugEnabled())
		{
			log.debug("getAllAccountIdsForPhoneNumberIdImpl: " + sql);
		}
		try (PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setInt(1, phoneNumberId);
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
				{
					// Values of 0 or less are skipped. Since getInt maps SQL NULL to 0, a row
					// linked only to a user or only to a group adds a single id. User and group
					// ids share one set.
					if (rs.getInt("useraccountid") > 0)
					{
						accountIds.add(rs.getInt("useraccountid"));
					}
					if (rs.getInt("groupaccountid") > 0)
					{
						accountIds.add(rs.getInt("groupaccountid"));
					}
				}
			}
		}
		catch (SQLException e)
		{
			log.error("getAllAccountIdsForPhoneNumberIdImpl", e);
			throw e;
		}
		return accountIds;
	}

	/**
	 * Loads from the db the account ids which is linked to the telephone number with the given
	 * phone number id. In case of multiple rows with different user account ids this method simply
	 * takes the first row it finds. This should, but does not have to be linked to the primary
	 * internal phone number.
	 * 
	 * @param phoneNumberId
	 * @return the user account id for the given phone number id. This may be 0 if phone number id
	 *         is not linked to any user account id.
	 */
	public int getUserAccountIdForPhoneNumberId(int phoneNumberId)
	{
		// Stays -1 only when getting the connection or the query fails. The Impl method returns 0
		// when the number has no link, so callers can tell the two apart.
		int accountIdResult = -1;
		Connection con = null;
		try
		{
			con = getConnection();

			int accountId = getUserAccountIdForPhoneNumberIdImpl(phoneNumberId, con);
			accountIdResult = accountId;
		}
		catch (Exception e)
		{
			log.error("getAccountIdForPhoneNumberId", e);
		}
		finally
		{
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException e)
				{
					log.error("getAccountIdForPhoneNumberId", e);
				}
			}
		}
		return accountIdResult;
	}

	/**
	 * Loads from the db the account id which is linked to the telephone number with the given phone
	 * number id. In case of multiple rows with different user account ids this method simply takes
	 * the first row it finds. This should, but does not have to be linked to the primary internal
	 * phone number.This method does not take care of opening and closing db connections. This has
	 * to be done by caller.
	 * 
	 * @param con the connection against which to perform the SQL request.
	 * @param phoneNumberId
	 * @return the user account id for the given phone number id. This may be 0 if phone number id
	 *         is not linked to any user account id.
	 * @throws SQLException
	 */
	private int getUserAccountIdForPhoneNumberIdImpl(int phoneNumberId, Connection con) throws SQLException
	{
		// If the row found first holds no user account (NULL, read as 0), 0 is returned even when
		// another row for the number has a user.
		String sql = "SELECT useraccountid FROM telephonenumber2telephone WHERE telephonenumberid = ? LIMIT 1";

		if (log.isDebugEnabled())
		{
			log.debug("getAccountIdForPhoneNumberIdImpl: " + sql);
		}
		try (PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setInt(1, phoneNumberId);
			try (ResultSet rs = stmt.executeQuery())
			{
				if (rs.next())
				{
					return rs.getInt("useraccountid");
				}
				return 0;
			}
		}
		catch (SQLException e)
		{
			log.error("getAccountIdForPhoneNumberIdImpl", e);
			throw e;
		}
	}

	/**
	 * loads all external telephone numbers which are not assigned to any telephone or service
	 * 
	 * @return list of the available external phone numbers
	 */
	public List<PhoneNumberBeanLite> getAvailableExternalPhoneNumbers()
	{
		String sql = "SELECT tn.id, extention, nb.exitcode, nb.countrycode, nb.localareacode FROM telephonenumber AS tn JOIN numberblocks AS nb ON tn.numberblockid = nb.id " + "WHERE telephonenumbertypeid = ? AND " + "tn.id NOT IN (SELECT telephonenumberid FROM telephonenumber2telephone) AND "
				+ "tn.id NOT IN (SELECT telephonenumberid FROM telephonenumber2service) order by extention::int8";

		if (log.isDebugEnabled())
		{
			log.debug("getAvailableExternalPhoneNumbers2: " + sql);
		}
		// Unlike the internal lookups, there is no filter on primary account numbers or line
		// configuration. The inner join drops numbers that have no number block.
		List<PhoneNumberBeanLite> l = new ArrayList<PhoneNumberBeanLite>();

		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql);)
		{
			stmt.setInt(1, TelephoneNumberType.EXTERNAL.getDbId());

			try (ResultSet result = stmt.executeQuery())
			{
				while (result.next())
				{
					PhoneNumberBeanLite number = new PhoneNumberBeanLite();
					number.setId(result.getInt("id"));
					number.setExitCode(result.getString("exitcode"));
					number.setNationalPrefix(result.getString("countrycode"));
					number.setLocalPrefix(result.getString("localareacode"));
					number.setPhoneNumber(result.getString("extention"));
					number.setType(TelephoneNumberType.EXTERNAL);
					// Must run after the prefix setters, since it only fills prefixes the number
					// block left unset.
					wireSettingsHandler.setDefaultNationalAndLocalPrefixIfUnset(number);
					l.add(number);
				}
			}
		}
		catch (SQLException e)
		{
			log.error("getAvailableExternalPhoneNumbers2", e);
		}

		return l;
	}

	public List<PhoneNumberBeanLite> getAvailableExternalPhoneNumbersWithoutService()
	{
		String sql = "SELECT tn.id, extention, nb.exitcode, nb.countrycode, nb.localareacode FROM telephonenumber AS tn JOIN numberblocks AS nb ON tn.numberblockid = nb.id " + "WHERE telephonenumbertypeid = ? AND "
				+ "tn.id NOT IN (SELECT telephonenumberid FROM telephonenumber2telephone) order by extention::int8";
		// Same as getAvailableExternalPhoneNumbers, except that numbers bound to a service still
		// count as available.
		List<PhoneNumberBeanLite> l = new ArrayList<PhoneNumberBeanLite>();

		if (log.isDebugEnabled())
		{
			log.debug("getAvailableExternalPhoneNumbers2: " + sql);
		}

		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql);)
		{
			stmt.setInt(1, TelephoneNumberType.EXTERNAL.getDbId());

			try (ResultSet result = stmt.executeQuery())
			{
				while (result.next())
				{
					PhoneNumberBeanLite number = new PhoneNumberBeanLite();
					number.setId(result.getInt("id"));
					number.setExitCode(result.getString("exitcode"));
					number.setNationalPrefix(result.getString("countrycode"));
					number.setLocalPrefix(result.getString("localareacode"));
					number.setPhoneNumber(result.getString("extention"));
					number.setType(TelephoneNumberType.EXTERNAL);
					wireSettingsHandler.setDefaultNationalAndLocalPrefixIfUnset(number);
					l.add(number);
				}

			}
		}
		catch (SQLException e)
		{
			log.error("getAvailableExternalPhoneNumbers2", e);
		}

		return l;
	}

	public List<PhoneNumberBeanLite> getAllExternalNumbers()
	{
		String sql = "SELECT tn.id AS id, extention, nb.exitcode, nb.countrycode, nb.localareacode FROM telephonenumber AS tn JOIN numberblocks AS nb ON tn.numberblockid = nb.id " + "WHERE telephonenumbertypeid = ? order by extention::int8";

		// All external numbers, but the inner join still limits them to numbers that have a number
		// block.
		List<PhoneNumberBeanLite> l = new ArrayList<PhoneNumberBeanLite>();
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql);)
		{
			stmt.setInt(1, TelephoneNumberType.EXTERNAL.getDbId());
			try (ResultSet result = stmt.executeQuery())
			{
				while (result.next())
				{
					PhoneNumberBeanLite number = new PhoneNumberBeanLite();
					number.setId(result.getInt("id"));
					number.setExitCode(result.getString("exitcode"));
					number.setNationalPrefix(result.getString("countrycode"));
					number.setLocalPrefix(result.getString("localareacode"));
					number.setPhoneNumber(result.getString("extention"));
					number.setType(TelephoneNumberType.EXTERNAL);
					wireSettingsHandler.setDefaultNationalAndLocalPrefixIfUnset(number);
					l.add(number);
				}
			}
		}
		catch (SQLException e)
		{
			log.error("getAllExternalNumbers", e);
		}

		return l;
	}

}
