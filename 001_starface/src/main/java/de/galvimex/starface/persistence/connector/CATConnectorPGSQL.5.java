package de.galvimex.starface.persistence.connector;
import callhandling.dataaccesslayer.events.PhoneAssignmentsChangedEventTrigger;

import de.starface.bo.callhandling.updater.events.UserAdminUpdatedEvent;
import de.starface.ch.routing.service.CallServiceId;
import de.starface.core.asterisk.config.HintConfWriter;
import de.starface.core.asterisk.config.PhoneUtils;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.annotation.SubComponentField;
import de.galvimex.starface.config.phone.forms.PhoneListBean;
import de.galvimex.starface.persistence.connector.changescontainer.PhoneOrNumberAssignmentsChangedContainer;
import de.galvimex.starface.persistence.databean.config.phone.PhoneBean;
import de.galvimex.starface.persistence.databean.config.phone.PhoneBeanLite;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Maintains the telephonenumber2telephone rows that tie numbers to phones per account, using
 * PostgreSQL features (nextval, RETURNING). A telephoneid of 0 marks a number held by the account
 * without a phone; a telephonenumberid of 0 marks a phone held without a number.
 */
public class CATConnectorPGSQL extends DatabaseHandlerAbstract {

	@SubComponentField(1)
	PhoneAssignmentsChangedEventTrigger phonesEventTrigger;

	@ComponentField
	GroupHandler groupHandler;

	@ComponentField
	SipAndPhonesHandler sipAndPhonesHandler;

	@ComponentField
	PhoneUtils phoneUtils;

	/**
	 * Stores a new relation between a phone number and a sip telephone in the database.
	 * @param groupaccountId the groupaccountid of an existing group or zero if an global number should be saved
	 * @param useraccountId the id of the user which has phone the phoneNumberBean is assigned to.
	 * @param telephoneId the id of the sip telephone where the phone number is mapped to
	 * @param numberBean the phone number which is meant to be connected with the sip telephone
	 * @param con a persistent conenction, may it is needed to save several numbers in one transaction
	 * @throws SQLException
	 */
	private void saveTelephonenumber2TelephoneMappingImpl(int groupaccountId, int useraccountId, int telephoneId,
			PhoneNumberBean numberBean, Connection con) throws SQLException {
		// The steps below must commit or roll back together, so the caller has to own an open
		// transaction.
		Validate.isTrue(!con.getAutoCommit());
		Validate.isTrue(groupaccountId > 0 || useraccountId > 0);
		Validate.isTrue(telephoneId > 0);
		Validate.isTrue(numberBean != null);
		try {
			boolean number2TelMapExists = this.existsTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, telephoneId,
					numberBean.getId(), con);
			if (numberBean.isActive()) {
				log.debug("saveTelephonenumber2TelephoneMapping: Saving active phone number id=" + numberBean.getId());
				if (!number2TelMapExists) {
					this.createTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, telephoneId, numberBean.getId(), con);
				}
				// Once the number is on a real phone, its placeholder row without a phone
				// (telephoneid 0) is dropped.
				this.removeTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, 0, numberBean.getId(), con);
				// The phone's placeholder row without a number (telephonenumberid 0) is dropped
				// too, because the phone now has a real number.
				this.removeTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, telephoneId, 0, con);
			} else {
				log.debug("saveTelephonenumber2TelephoneMapping: Saving inactive phone number id=" + numberBean.getId());
				if (number2TelMapExists) {
					this.removeTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, telephoneId, numberBean.getId(), con);
				}
				// Integer.MIN_VALUE for the telephone is the value that, in
				// removeTelephonenumber2TelephoneMappingImpl, drops the telephone condition.
				boolean numberExistsGlobal = this.existsTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, Integer.MIN_VALUE,
						numberBean.getId(), con);
				if (!numberExistsGlobal) {
					// An inactive number keeps a row with telephoneid 0, so it stays assigned to
					// the account without ringing any phone.
					this.createTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, 0, numberBean.getId(), con);
				}
			}
		} catch (SQLException e) {
			log.error("saveTelephonenumber2TelephoneMapping", e);
			throw e;
		}
	}

	/**
	 * Saves a relation between a phone number and a sip telephone to the database.
	 * @param groupaccountId the groupaccountid of an existing group or zero if an global number should be saved
	 * @param useraccountId the id of the user which has the phone the phoneNumberBean is assigned to.
	 * @param telephoneId the id of the sip telephone where the phone number is mapped to or zero for a public number
	 * @param telephoneNumberId the id of the phone number which is meant to be connected with the sip telephone
	 * @param con a persistent connection, may it is needed to save several numbers in one transaction
	 * @throws SQLException
	 */
	private void createTelephonenumber2TelephoneMappingImpl(int groupaccountId, int useraccountId, int telephoneId, int telephoneNumberId,
			Connection con) throws SQLException {
		assert con != null;
		assert !con.getAutoCommit();
		assert groupaccountId > 0 || useraccountId > 0;
		assert telephoneId >= 0;
		assert telephoneNumberId >= 0;
		String sql = "INSERT INTO telephonenumber2telephone "
				+ "(groupaccountid, useraccountid, telephoneid, telephonenumberid, id) "
				+ "VALUES (?,?,?,?,(SELECT nextval('telephonenumber2telephone_id_seq')))";
		try (PreparedStatement s = con.prepareStatement(sql)) {
			if (log.isDebugEnabled()) {
				log.debug("createTelephonenumber2TelephoneMapping: " + sql);
			}
			s.setInt(1, groupaccountId);
			s.setInt(2, useraccountId);
			s.setInt(3, telephoneId);
			s.setInt(4, telephoneNumberId);
			s.executeUpdate();
			// A row for the group itself (useraccountid 0) also activates the number on the
			// members' phones, on the same connection, so a rollback undoes both.
			if ((groupaccountId != 0) && (useraccountId == 0)) {
				groupHandler.activateGroupNumbersForGroupMembersPhones(groupaccountId, telephoneNumberId, con);
			}
		}
	}

	/**
	 * Removes all relations between an user and a telephone in the database.
	 * @param useraccountId the id of the user which has phone the phoneNumberBean is assigned to.
	 * @param telephoneId the id of the sip telephone where the phone number are mapped to
	 * @param con a persistent connection, may it is needed to save several numbers in one transaction
	 * @throws SQLException
	 */
	private void removeUsersPhoneFromTelephonenumber2TelephoneImpl(int useraccountId, int telephoneId, Connection con) throws SQLException {
		assert con != null;
		assert useraccountId > 0;
		assert telephoneId >= 0 || telephoneId == Integer.MIN_VALUE;
		String sql = "DELETE FROM telephonenumber2telephone WHERE useraccountid = ? AND telephoneid = ?";
		try (PreparedStatement s = con.prepareStatement(sql);) {
			s.setInt(1, useraccountId);
			s.setInt(2, telephoneId);
			if (log.isDebugEnabled()) {
				log.debug("removeUsersPhoneFromTelephonenumber2TelephoneImpl: " + sql);
			}
			s.executeUpdate();
		} catch (SQLException e) {
			log.error("removeUsersPhoneFromTelephonenumber2TelephoneImpl", e);
			throw e;
		}
	}

	/**
	 * Removes a relation between a phone number and a sip telephone in the database.
	 * @param groupaccountId the groupaccountid of an existing group or zero if an global number should be saved
	 * @param useraccountId the id of the user which has phone the phoneNumberBean is assigned to.
	 * @param telephoneId the id of the sip telephone where the phone number is mapped to
	 * @param telephoneNumberId the id of the phone number which is meant to be connected with the sip telephone
	 * @param con a persistent connection, may it is needed to save several numbers in one transaction
	 * @throws SQLException
	 */
	private void removeTelephonenumber2TelephoneMappingImpl(int groupaccountId, int useraccountId, int telephoneId, int telephoneNumberId,
			Connection con) throws SQLException {
		assert groupaccountId > 0 || useraccountId > 0;
		assert telephoneId >= 0 || telephoneId == Integer.MIN_VALUE;
		assert telephoneNumberId >= 0 || telephoneNumberId == Integer.MIN_VALUE;
		// With both wildcards the delete would match every row of the group and user, so the call
		// is refused and only logged.
		if (telephoneId == Integer.MIN_VALUE && telephoneNumberId == Integer.MIN_VALUE) {
			log.error("**********+++++++++ERROR: removeTelephonenumber2TelephoneMappingImpl called with fatal ERROR");
			return;
		}
		String sql = "DELETE FROM telephonenumber2telephone WHERE groupaccountid = ? AND useraccountid = ?";
		// Conditions are appended in the same order in which the parameters are bound below. Both
		// blocks must change together.
		if (telephoneId != Integer.MIN_VALUE) {
			sql += " AND telephoneid = ?";
		}
		if (telephoneNumberId != Integer.MIN_VALUE) {
			sql += " AND telephonenumberid =?";
		}
		try (PreparedStatement s = con.prepareStatement(sql)) {
			// - Delete group member phone setting
			if ((groupaccountId != 0) && (useraccountId == 0)) {
				// Runs before the delete and regardless of how many rows the delete matches.
				groupHandler.deactivateGroupNumbersForGroupMembersPhones(groupaccountId, telephoneNumberId, con);
			}
			if (log.isDebugEnabled()) {
				log.debug("removeTelephonenumber2TelephoneMapping: " + sql);
			}
			int parameterIndex = 1;
			s.setInt(parameterIndex++, groupaccountId);
			s.setInt(parameterIndex++, useraccountId);
			if (telephoneId != Integer.MIN_VALUE) {
				s.setInt(parameterIndex++, telephoneId);
			}
			if (telephoneNumberId != Integer.MIN_VALUE) {
				// This is the last parameter, so the index is not advanced.
				s.setInt(parameterIndex, telephoneNumberId);
			}
			s.executeUpdate();
		} catch (SQLException e) {
			log.error("removeTelephonenumber2TelephoneMapping", e);
			throw e;
		}
	}

	/**
	 * Sets the primary external phone number of an account. Calling this method will overwrite all existing data!
	 * @param accountId
	 * @param primaryPhoneNumberId
	 * @return true if successful, otherwise false
	 */
	public boolean savePrimaryExternPhoneNumberId4Account(int accountId, int primaryPhoneNumberId) {
		// Uses its own connection. SQL errors become false. True is returned even when no account
		// row matched.
		String sql = "UPDATE account SET primaryexternalnumberid = ? WHERE id = ?";
		try (Connection con = this.getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setInt(1, primaryPhoneNumberId);
			pstmt.setInt(2, accountId);
			if (log.isDebugEnabled()) {
				log.debug("savePrimaryExternPhoneNumberId4Account: " + sql);
			}
			pstmt.executeUpdate();
			return true;
		} catch (SQLException e) {
			log.error("savePrimaryExternPhoneNumberId4Account", e);
			return false;
		}
	}

	/**
	 * Sets the primary internal phone number of an account. Calling this method will overwrite all existing data!
	 * @param accountId -
	 * @param primaryPhoneNumberId -
	 * @return true if successful, otherwise false
	 */
	public boolean savePrimaryInternPhoneNumberId4Account(int accountId, int primaryPhoneNumberId) {
		// Same contract as savePrimaryExternPhoneNumberId4Account: own connection, false on SQL
		// error, true even if no row matched.
		String sql = "UPDATE account SET primaryinternalnumberid = ? WHERE id =?";
		try (Connection con = this.getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {
			if (log.isDebugEnabled()) {
				log.debug("savePrimaryInternPhoneNumberId4Account: " + sql);
			}
			stmt.setInt(1, primaryPhoneNumberId);
			stmt.setInt(2, accountId);
			stmt.executeUpdate();
			return true;
		} catch (SQLException e) {
			log.error("savePrimaryInternPhoneNumberId4Account", e);
			return false;
		}
	}

	/**
	 * Only the sets of ids are compared. Order, duplicates and changed names do not count as a
	 * difference.
	 */
	private boolean containDifferentPhones(Collection<PhoneBean> phones1, Collection<PhoneBean> phones2) {
		Set<Integer> ids1 = getPhoneIds(phones1);
		Set<Integer> ids2 = getPhoneIds(phones2);
		return !ids1.equals(ids2);
	}

	private Set<Integer> getPhoneIds(Collection<PhoneBean> phones) {
		return phones.stream().map(PhoneBeanLite::getId).collect(Collectors.toSet());
	}

	/**
	 * A null or empty removedPhones falls through to the id comparison.
	 */
	private boolean computePhoneAssignmentsChanged(int accountId, Collection<PhoneBean> removedPhones, Collection<PhoneBean> updatedPhones) {
		if ((removedPhones != null) && !removedPhones.isEmpty()) {
			// there were removed phones => assignements changed
			return true;
		}
		// compare existing phones with updated ones
		Collection<PhoneBean> currentPhones = this.getPhoneList4AccountId(accountId);
		return containDifferentPhones(currentPhones, updatedPhones);
	}

	/**
	 * A phone without an id (0 or less) deletes nothing and returns false. The name is recorded
	 * only if a row was really deleted, and it feeds the FMC removed events.
	 */
	private boolean removeFMCPhoneImpl(PhoneBean phoneBean, Set<String> removedFMCPhones, Connection con) throws SQLException {
		boolean success = false;
		if (phoneBean.getId() > 0) {
			String sql = "DELETE FROM telephone WHERE id=?";
			try (PreparedStatement stmt = con.prepareStatement(sql)) {
				stmt.setInt(1, phoneBean.getId());
				success = stmt.executeUpdate() > 0;
			}
		}
		if (success) {
			removedFMCPhones.add(phoneBean.getName());
		}
		return success;
	}

	/**
	 * An existing phone is written only when its name differs from the stored one. An unchanged
	 * name returns false and produces no FMC updated event. A missing row reads as "", so an
	 * update is attempted, matches nothing and returns false.
	 */
	private boolean saveFMCPhoneImpl(PhoneBean phoneBean, Set<Integer> updatedFMCPhones, Connection con) throws SQLException {
		boolean success = false;
		if (phoneBean.getId() > 0) {
			// => update -> check if phone name has changed
			String fmcName = "";
			try (PreparedStatement s = con.prepareStatement("SELECT telephone FROM telephone WHERE id=?")) {
				s.setInt(1, phoneBean.getId());
				try (ResultSet rs = s.executeQuery()) {
					if (rs.next()) {
						fmcName = rs.getString(1);
					}
				}
			}
			if (!StringUtils.equals(fmcName, phoneBean.getName())) {
				String sql = "UPDATE telephone SET telephone=? WHERE id=?";
				try (PreparedStatement stmt = con.prepareStatement(sql)) {
					stmt.setString(1, phoneBean.getName());
					stmt.setInt(2, phoneBean.getId());
					success = stmt.executeUpdate() > 0;
					if (success) {
						updatedFMCPhones.add(phoneBean.getId());
					}
				}
			}
		} else {
			// => insert
			String sql = "INSERT INTO telephone (telephone,description) VALUES (?,'FMC') returning id;";
			try (PreparedStatement stmt = con.prepareStatement(sql)) {
				stmt.setString(1, phoneBean.getName());
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						// The new id is written back into the bean, so the following
						// savePhoneAssignmentImpl maps numbers to the inserted phone.
						phoneBean.setId(rs.getInt(1));
					}
				}
				success = phoneBean.getId() > 0;
				if (success) {
					updatedFMCPhones.add(phoneBean.getId());
				}
			}
		}
		return success;
	}

	/**
	 * Cleanup incoherence in telephonenumber2service (including relations which no longer is used by telephonenumber2telephone)
	 */
	private void cleanupTelephonenumber2service(Connection con) throws SQLException {
		assert con != null;
		// Finds service rows of the eight listed service types whose number has no mapping in
		// telephonenumber2telephone.
		String sql = "SELECT t2s.telephonenumberid FROM telephonenumber2service t2s WHERE t2s.telephonenumberid NOT IN (" + //
				"\tSELECT t2s.telephonenumberid FROM telephonenumber2telephone t2t JOIN telephonenumber2service t2s ON t2t.telephonenumberid=t2s.telephonenumberid" + //
				" ) AND serviceid IN (?,?,?,?,?,?,?,?)";
		// The delete embeds the select as a subquery, so it takes the same eight parameters at the
		// same positions.
		String deleteSql = "DELETE FROM telephonenumber2service WHERE telephonenumberid IN (" + sql + ")";

		try (PreparedStatement s = con.prepareStatement(sql); PreparedStatement deleteStmt = con.prepareStatement(deleteSql);) {
			s.setInt(1, CallServiceId.UserService.getID());
			s.setInt(2, CallServiceId.RingAllGroupService.getID());
			s.setInt(3, CallServiceId.BroadcastService.getID());
			s.setInt(4, CallServiceId.CallHuntingService.getID());
			s.setInt(5, CallServiceId.ConferenceRoomService.getID());
			s.setInt(6, CallServiceId.QueueEntryService.getID());
			s.setInt(7, CallServiceId.FaxService.getID());
			s.setInt(8, CallServiceId.FaxToMailService.getID());
			try (ResultSet rs = s.executeQuery()) {
				while (rs.next()) {
					log.warn("Found incoherent telephonenumberid in telephonenumber2service: " + rs.getInt(1));
					log.warn("StackTrace:");
					// Each orphan is logged with the current stack so the calling path can be
					// traced.
					for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
						log.warn(element.toString());
					}
				}
			}
			deleteStmt.setInt(1, CallServiceId.UserService.getID());
			deleteStmt.setInt(2, CallServiceId.RingAllGroupService.getID());
			deleteStmt.setInt(3, CallServiceId.BroadcastService.getID());
			deleteStmt.setInt(4, CallServiceId.CallHuntingService.getID());
			deleteStmt.setInt(5, CallServiceId.ConferenceRoomService.getID());
			deleteStmt.setInt(6, CallServiceId.QueueEntryService.getID());
			deleteStmt.setInt(7, CallServiceId.FaxService.getID());
			deleteStmt.setInt(8, CallServiceId.FaxToMailService.getID());
			deleteStmt.executeUpdate();
		}
	}

	/**
	 * Saves an account's phone list in one transaction, then sends events, resyncs the removed
	 * phones and rewrites the hint configuration.
	 */
	public void savePhoneAssignments(int accountId, Collection<PhoneBean> removedPhones, Collection<PhoneBean> updatedPhones, boolean useMetaUpdater,
			PhoneOrNumberAssignmentsChangedContainer changesContainer) {

		// Both collections are required. Empty collections are allowed.
		Validate.notNull(removedPhones, "removedPhones=null");
		Validate.notNull(updatedPhones, "updatedPhones=null");

		UserAdminUpdatedEvent.UserAdminUpdatedEventBuilder builder = UserAdminUpdatedEvent.builder().accountId(accountId);
		// The flag is set whenever anything was passed, even if the stored data ends up unchanged.
		if (!removedPhones.isEmpty() || !updatedPhones.isEmpty()) {
			builder.phonesChanged(true);
		}
		List<PhoneListBean> removedPhoneListBeans = new ArrayList<>();
		final Set<String> removedFMCPhones = new HashSet<>();
		final Set<Integer> updatedFMCPhones = new HashSet<>();
		boolean isIfmcAffected = false;

		// phones whose names end with these suffixes are not saved
		List<PhoneBean> filteredPhones = updatedPhones.stream()
				.filter(phoneBean -> !StringUtils.endsWithIgnoreCase(phoneBean.getName(), "N870"))
				.filter(phoneBean -> !StringUtils.endsWithIgnoreCase(phoneBean.getName(), "N670")).collect(Collectors.toList());

		try (Connection con = this.getConnection()) {
			// Autocommit must be off, because the helper methods assert it and every change must
			// roll back as one unit.
			con.setAutoCommit(false);
			try {
				con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				List<Integer> telephoneIds = new ArrayList<>();
				// Removals run before saves. A number moved from a removed phone first gets a
				// placeholder row, which saving it on the new phone then drops.
				for (PhoneBean phone : removedPhones) {
					// - delete phone numbers and assignments
					removePhoneAssignmentImpl(phone, con);
					if (phone.isFMC()) {
						removeFMCPhoneImpl(phone, removedFMCPhones, con);
						isIfmcAffected = true;
					} else {
						telephoneIds.add(phone.getId());
					}
				}
				// Only non-FMC phones are collected. They are resynced after the commit.
				removedPhoneListBeans.addAll(sipAndPhonesHandler.getPhoneListBeansForTelephoneIds(telephoneIds));
				for (PhoneBean phone : filteredPhones) {
					if (phone.isFMC()) {
						saveFMCPhoneImpl(phone, updatedFMCPhones, con);
						isIfmcAffected = true;
						// ifmcChanged is set for saved FMC phones only. Removed FMC phones do not
						// set it.
						builder.ifmcChanged(true);
					}
					// - save / update phone list of account
					this.savePhoneAssignmentImpl(phone, con);
				}
				if (log.isDebugEnabled()) {
					log.debug("updatePhoneAssignments: Commiting statemtents");
				}
				// The assignments are committed before the cleanup, so the cleanup reads the saved
				// state and runs as its own transaction.
				con.commit();
				cleanupTelephonenumber2service(con);
				con.commit();// to finish local transaction
			} catch (SQLException e) {
				log.error("updatePhoneAssignments", e);
				try {
					log.debug("updatePhoneAssignments: Rolling back");
					con.rollback();
				} catch (SQLException e2) {
					log.error("updatePhoneAssignments", e);
				}
				// On failure no events are sent and no configuration is written.
				return;
			}
		} catch (SQLException e) {
			// An error when opening or closing the connection is only logged, and events and
			// resync still follow.
			log.error(e);
		}

		// event and phone.conf generation
		if (null != changesContainer) {
			// container is responsible for phoneNumberAssignmentChangesEvent !!!
			changesContainer.setPhoneNumberAssignmentChanged();
			// container is responsible for phoneAssignmentChangesEvent !!!
			if (useMetaUpdater && this.computePhoneAssignmentsChanged(accountId, removedPhones, filteredPhones)) {
				changesContainer.setPhoneAssignmentChanged();
			}

		} else {
			// no container available => do it yourself !!!
			phonesEventTrigger.sendPhoneNumberAssignmentsSettingsChangedEvent(accountId);
			if (useMetaUpdater && this.computePhoneAssignmentsChanged(accountId, removedPhones, filteredPhones)) {
				phonesEventTrigger.sendPhoneAssignmentsChangedEvent(accountId);
			}
		}
		// FMC events are sent only when the meta updater is used.
		if (useMetaUpdater && isIfmcAffected) {
			for (Integer phoneId : updatedFMCPhones) {
				phonesEventTrigger.sendFMCPhoneUpdatedEvent(accountId, phoneId);
			}
			for (String fmcName : removedFMCPhones) {
				phonesEventTrigger.sendFMCPhoneRemovedEvent(accountId, fmcName);
			}
		}
		// The event is published in every path that gets this far, with phonesChanged false if
		// nothing was passed.
		eventService.publish(builder.build(), log);

		// Phones are resynced before the hint configuration is rewritten and reloaded.
		phoneUtils.resyncPhones(removedPhoneListBeans, false);
		HintConfWriter.writeConfigAndReload();
	}

	/**
	 * Updates the primary telephone information of an account when a phone is removed from it:
	 * removes the phone from the primary telephone archive and, if it was the primary phone,
	 * saves the next logical primary phone instead.
	 * @param accountID
	 * @param telephoneID
	 */
	private void updatePrimTelInfOnLogout(int accountID, int telephoneID) {
		// remove from archive tables for real
		this.removeFromPrimTelephoneArchive(accountID, telephoneID);
		// check if phone is primary and reset to next phone
		if (this.getPrimaryTelephoneId4accountid(accountID) == telephoneID) {
			// Runs only if the removed phone was the primary one.
			int newPrimaryPhone = this.getNextLogicalPrimaryPhone4AccountId(accountID, telephoneID);
			savePrimaryTelephoneId4Account(accountID, newPrimaryPhone);
		}
	}

	/**
	 * Removes the assignments in telephonenumber2telephone of the <u>specified</u> phone. Primary telephone information of the associated account is also updated.
	 * Numbers of the phone that have no other mapping are kept as mappings without a telephone.
	 * @param phone - phone to remove
	 * @param con a persistent connection
	 * @throws SQLException
	 */
	private void removePhoneAssignmentImpl(final PhoneBean phone, Connection con) throws SQLException {
		// Primary phone information is updated before the phone's mappings are deleted.
		this.updatePrimTelInfOnLogout(phone.getAccountId(), phone.getId());
		// Deletes every row of this user on this phone, whatever the group.
		this.removeUsersPhoneFromTelephonenumber2TelephoneImpl(phone.getAccountId(), phone.getId(), con);
		for (PhoneNumberBean numberBean : phone.getNumberList()) {
			// Each number of the phone gets a row without a phone (telephoneid 0) unless one
			// exists, so it stays with the account. Group numbers keep their group id, the others
			// use 0.
			if (numberBean.getGroupAccountId() > 0) {
				boolean numberExistsGlobal = this.existsTelephonenumber2TelephoneMappingImpl(numberBean.getGroupAccountId(), phone.getAccountId(),
						Integer.MIN_VALUE, numberBean.getId(), con);
				if (!numberExistsGlobal) {
					this.createTelephonenumber2TelephoneMappingImpl(numberBean.getGroupAccountId(), phone.getAccountId(), 0, numberBean.getId(),
							con);
				}
			} else {
				boolean numberExistsGlobal = this.existsTelephonenumber2TelephoneMappingImpl(0, phone.getAccountId(), Integer.MIN_VALUE,
						numberBean.getId(), con);
				if (!numberExistsGlobal) {
					this.createTelephonenumber2TelephoneMappingImpl(0, phone.getAccountId(), 0, numberBean.getId(), con);
				}
			}
		}
	}

	private void savePhoneAssignmentImpl(PhoneBean phone, Connection con) throws SQLException {
		// Example: numbers 5 and 7 give "useraccountid = ? AND telephonenumberid <> 0 AND
		// telephonenumberid <> ? AND telephonenumberid <> ?", bound to (account, 5, 7). This
		// deletes the account's rows on every phone for numbers not in the list and keeps
		// phone-only rows. An empty list deletes every row except those.
		String deleteList = phone.getNumberList().stream().map(numberBean1 -> " AND telephonenumberid <> ?")
				.collect(Collectors.joining("", " AND telephonenumberid <> 0", ""));
		String sql = "DELETE FROM telephonenumber2telephone WHERE useraccountid = ?" + deleteList;
		try (PreparedStatement s = con.prepareStatement(sql)) {
			if (log.isDebugEnabled()) {
				log.debug("savePhoneAssignment: " + sql);
			}
			int parameterIndex = 1;
			s.setInt(parameterIndex++, phone.getAccountId());
			for (PhoneNumberBean numberBean : phone.getNumberList()) {
				s.setInt(parameterIndex++, numberBean.getId());
			}
			s.executeUpdate();
		}
		for (PhoneNumberBean numberBean : phone.getNumberList()) {
			if (numberBean.getGroupAccountId() > 0) {
				this.saveTelephonenumber2TelephoneMappingImpl(numberBean.getGroupAccountId(), phone.getAccountId(), phone.getId(), numberBean, con);
			} else {
				this.saveTelephonenumber2TelephoneMappingImpl(0, phone.getAccountId(), phone.getId(), numberBean, con);
			}
		}
		// If the phone has no row with group 0, a row with number 0 is added so the phone stays
		// attached to the account.
		boolean phoneExistsGlobal = this.existsTelephonenumber2TelephoneMappingImpl(0, phone.getAccountId(), phone.getId(), Integer.MIN_VALUE, con);
		if (!phoneExistsGlobal) {
			this.createTelephonenumber2TelephoneMappingImpl(0, phone.getAccountId(), phone.getId(), 0, con);
		}
	}
}
