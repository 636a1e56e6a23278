package de.galvimex.starface.persistence.connector;
import de.starface.bo.callhandling.updater.events.EmergencyConfigChangeEvent;
import de.starface.ch.processing.model.data.numbers.EmergencyNumber;
import de.starface.ch.processing.model.data.numbers.NumberFunction;
import de.starface.ch.routing.service.CallServiceId;
import de.starface.core.component.annotation.ComponentField;
import de.galvimex.starface.beans.emergency.backend.EmergencyLineBackendBean;
import de.galvimex.starface.beans.emergency.backend.EmergencyLocationBackendBean;
import de.galvimex.starface.beans.emergency.backend.EmergencyUnitBackendBean;
import de.galvimex.starface.beans.emergency.configwriter.EmergencyLine;
import de.galvimex.starface.beans.emergency.configwriter.EmergencyLocation;
import de.galvimex.starface.beans.emergency.configwriter.EmergencyNumbersMapping;
import de.galvimex.starface.beans.emergency.gui.EmergencyUnit;
import de.galvimex.starface.config.wire.forms.EmergencyNumbersForm;
import de.galvimex.starface.helpers.CallHandlingUtils;
import de.galvimex.starface.helpers.network.NetworkConfigurationComponent;
import de.galvimex.starface.persistence.connector.federation.FederationHandler;
import de.galvimex.starface.persistence.databean.core.NumberBlockBean;
import de.galvimex.starface.persistence.hibernate.HibernateConnector;
import de.galvimex.starface.persistence.hibernate.line.ETCLocationBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;

public class WireSettingsHandler extends DatabaseHandlerAbstract {

	final static Logger log = LogManager.getLogger(NetworkConfigurationComponent.class);

	@ComponentField
	HibernateConnector hibernateConnector;

	@ComponentField
	FederationHandler federationHandler;

	/**
	 * Builds the number -> location -> line tree that call handling reads. Rows are sorted by
	 * extension, location and priority, so each location gets its lines added in ascending
	 * priority order. On an SQLException the error is logged and whatever was collected up to that
	 * point is returned.
	 */
	public EmergencyNumbersMapping getEmergencyNumbersConfig() {
		EmergencyNumbersMapping mapping = new EmergencyNumbersMapping();
		String sql = "SELECT t.name as emergencynumbername, t.extention, "
				+ "a.locationid, el.locationname, "
				+ "a.id as xid, "
				+ "l.wirename as linename, l.id as lineconfigurationid, "
				+ "a.priority, l.channel, pv.carddriver, "
				+ "l.groupnumber, sa.username, l.zapataconf, "
				+ "sa.fromdomain, pcn.providerid, s.name as servicename "
				+ "FROM telephonenumber t "
				+ "JOIN etcassignment AS a ON t.id = a.numberid "
				+ "JOIN etclocation as el ON el.id=a.locationid "
				+ "LEFT JOIN lineconfiguration AS l ON l.id = a.lineconfigurationid "
				+ "LEFT JOIN deviceconfig AS pc ON pc.lineconfigurationid = l.id "
				+ "LEFT JOIN devicebuildin AS pb ON pb.id = pc.devicebuildinid "
				+ "LEFT JOIN devicevendor AS pv ON pv.id = pb.devicevendorid "
				+ "LEFT JOIN providerconfig AS pcn ON pcn.lineconfigurationid = l.id "
				+ "LEFT JOIN sipaccount AS sa ON sa.id = pcn.sipaccountid "
				+ "LEFT JOIN telephonenumber2service tn2s ON tn2s.telephonenumberid = t.id "
				+ "LEFT JOIN service s ON s.id = tn2s.serviceid "
				+ "ORDER BY extention, locationid, priority ASC";
		try (Connection con = getConnection();
			 PreparedStatement ps = con.prepareStatement(sql);
			 ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String numbername = rs.getString("emergencynumbername");
				String extention = rs.getString("extention");
				// getInt returns 0 for SQL NULL. A row with no matching line from the LEFT JOIN
				// therefore gives line id 0, not null.
				Integer locationId = rs.getInt("locationid");
				String locationName = rs.getString("locationname");
				Integer lineId = rs.getInt("lineconfigurationid");
				String lineName = rs.getString("linename");
				Integer prio = rs.getInt("priority");
				String serviceName = rs.getString("servicename");
				// The joins can return several rows for the same number, location and line, for
				// example one per service or device row. The lookups below merge these rows, so
				// each object is created once.
				EmergencyNumber number = mapping.getNumber(extention);
				if (number == null) {
					number = new EmergencyNumber(extention, numbername);
					// The function comes only from the first row seen for an extension. Service
					// names on later rows for the same extension are ignored.
					NumberFunction nf = new NumberFunction(serviceName);
					number.setFunction(nf);
					mapping.addNumber(number);
				}
				EmergencyLocation location = number.getLocation(locationId);
				if (location == null) {
					location = new EmergencyLocation(locationId, locationName);
					number.addLocation(location);
				}
				EmergencyLine line = location.getLine(lineId);
				if (line == null) {
					line = new EmergencyLine(lineId, prio, lineName);
					location.addLine(line);
				}
			}
		} catch (SQLException e) {
			log.error("Could not get Emergency settings for the CallModel:\n" + e.getMessage());
		}
		return mapping;
	}


	/**
	 * Returns every emergency location ordered by id. This never returns null: on any exception
	 * the error is logged and the list may be empty.
	 */
	public List<ETCLocationBean> getETCLocations() {

		List<ETCLocationBean> locations = new ArrayList<ETCLocationBean>();

		try (Session session = hibernateConnector.openSession()) {

			Transaction transaction = session.beginTransaction();

			HibernateCriteriaBuilder criteriaBuilder = session.getCriteriaBuilder();

			// Create an instance of JpaCriteriaQuery for the ETCLocationBean
			JpaCriteriaQuery<ETCLocationBean> query = criteriaBuilder.createQuery(ETCLocationBean.class);
			JpaRoot<ETCLocationBean> root = query.from(ETCLocationBean.class);

			// Select the root entity (ETCLocationBean) and order the results by 'id' in
			// ascending order
			query.select(root).orderBy(criteriaBuilder.asc(root.get("id")));

			// Execute the query to get the result list
			List<ETCLocationBean> resultList = session.createQuery(query).getResultList();

			// Add the result list to the existing list
			locations.addAll(resultList);

			// Commit the transaction if no exceptions were thrown
			transaction.commit();
		} catch (Exception e) {

			// Log any exceptions
			log.error("Could not load ETC-Locations! ", e);
		}

		return locations;
	}


	/**
	 * Produces one EmergencyUnit per pair of number and location, in HashMap order, so the result
	 * has no defined sort. Errors are logged and give back the units built so far.
	 */
	public List<EmergencyUnit> loadEmergencyTelefonCode() {
		List<EmergencyUnit> guiBeans = new LinkedList<>();
		String sql = "SELECT ea.numberid, ea.lineconfigurationid, ea.priority, lc.wirename, ea.locationid, t.name, t.extention, locationname, editable "
				+ "FROM etcassignment ea "
				+ "LEFT JOIN telephonenumber t ON ea.numberid= t.id "
				+ "LEFT JOIN etclocation as l ON ea.locationid = l.id "
				+ "LEFT JOIN lineconfiguration lc ON lc.id = ea.lineconfigurationid";

		HashMap<Integer, EmergencyUnitBackendBean> euMapping = new HashMap<>();

		// Die SQL-Query mit den potenziellen Exceptions in einem try-with-resources-Block verwenden,
		// um sicherzustellen, dass die Ressourcen ordnungsgemäß geschlossen werden.
		try (Connection con = getConnection();
			 PreparedStatement ps = con.prepareStatement(sql);
			 ResultSet rs = ps.executeQuery()) {

			while (rs.next()) {
				// With the LEFT JOINs, missing rows read as 0 for ints and false for editable.
				int id = rs.getInt("numberid");
				String name = rs.getString("name");
				String extention = rs.getString("extention");
				int locationId = rs.getInt("locationid");
				String locationName = rs.getString("locationname");
				int lineId = rs.getInt("lineconfigurationid");
				String lineName = rs.getString("wirename");
				int priority = rs.getInt("priority");
				boolean editable = rs.getBoolean("editable");

				EmergencyUnitBackendBean setting = euMapping.get(id);
				if (setting == null) {
					setting = new EmergencyUnitBackendBean();
					setting.setId(id);
					setting.setName(name);
					setting.setNumber(extention);
				}

				// Once a location exists for a number, later rows for it keep the location name
				// and editable flag from the first row.
				EmergencyLocationBackendBean location = setting.getLocations().get(locationId);
				if (location == null) {
					location = new EmergencyLocationBackendBean(locationId, locationName, editable);
				}

				EmergencyLineBackendBean line = location.getLine(lineId);
				if (line == null) {
					line = new EmergencyLineBackendBean(lineId, priority, lineName);
					location.addLine(line);
				}
				// Putting both maps back on every row is harmless. It keeps newly created objects
				// registered without a separate branch.
				setting.getLocations().put(locationId, location);
				euMapping.put(id, setting);
			}

			for (Map.Entry<Integer, EmergencyUnitBackendBean> integerEmergencyUnitBackendBeanEntry : euMapping.entrySet()) {

				EmergencyUnitBackendBean eubb = integerEmergencyUnitBackendBeanEntry.getValue();

				for (Map.Entry<Integer, EmergencyLocationBackendBean> integerEmergencyLocationBackendBeanEntry : eubb.getLocations().entrySet()) {
					EmergencyUnit eu = new EmergencyUnit();
					eu.setId(eubb.getId());
					eu.setName(eubb.getName());
					eu.setNumber(eubb.getNumber());
					EmergencyLocationBackendBean location = integerEmergencyLocationBackendBeanEntry.getValue();
					eu.setLocationId(location.getLocationId());
					eu.setAssignedLines(location.getSortedLinesList());
					guiBeans.add(eu);
				}
			}
		} catch (Exception e) {
			log.error("Error while fetching EmergencyConfig for Frontend: \n" + e.getMessage());
		}
		return guiBeans;
	}


	/**
	 * Saves emergency number settings in the database.
	 *
	 * @param enf            The EmergencyNumbersForm containing emergency unit
	 *                       settings to be saved.
	 * @param checkForConflicts Whether to check for conflicts with already assigned numbers.
	 * @return Returns true if the settings are successfully saved, otherwise
	 * false.
	 */
	public boolean saveEmergencyTelefonCode(EmergencyNumbersForm enf, boolean checkForConflicts) {
		// Try-with-resources statement to automatically close the database connection
		try (Connection con = getConnection()) {
			// Auto-commit is off, so clearing, the conflict check and persisting form one
			// transaction. Any exception rolls back the clearing as well.
			con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			con.setAutoCommit(false);
			try {

				List<EmergencyUnit> toSave = enf.getEmergencyNumbers();
				Set<Integer> removedEmergencyNumbers = enf.getRemovedEmergencyNumbers();

				// Clear existing emergency settings in the database
				clearEtcConfiguration(con, removedEmergencyNumbers);

				// If conflicts should be checked, verify if telefon numbers are already
				// assigned
				if (checkForConflicts) {

					// Runs after clearing on the same connection, so it sees the cleared state
					// that is not yet committed.
					List<String> conflictingExtensions = checkForAlreadyAssignedNumbers(toSave, con);

					if (!conflictingExtensions.isEmpty()) {

						// If conflicts are found, log them and raise an exception
						StringBuilder sb = new StringBuilder();
						sb.append(
								"Could not save EmergencySettings because the following extentions are already in use: \n");
						for (String conflict : conflictingExtensions) {
							sb.append(conflict);
							sb.append("\n");
						}
						log.warn(sb.toString());
						// Federation accounts are updated through federationHandler, not through
						// con. This happens before the rollback that the following throw triggers.
						updateTelephonenumberAssignments(conflictingExtensions);
						throw new IllegalArgumentException(sb.toString());
					}
				}
				// Persist the emergency telephone codes to the database
				persistEmergencyTelephoneCodes(toSave, enf.getEtcLocations(), con);
				// Commit the transaction
				con.commit();
			} catch (Exception e) {
				// Rollback the transaction if an exception occurs during the save
				rollback(con, e);
				// The change event below is not published on this path or on the outer
				// SQLException path.
				return false; // Encountered an exception, return false
			}

		} catch (SQLException e) {
			// Log any database-related exceptions
			log.error(e);
			return false; // Encountered a database-related exception, return false
		}
		// Published only after the commit has succeeded and the connection has been closed.
		eventService.publishAsync(new EmergencyConfigChangeEvent(), log);
		return true; // Settings saved successfully, return true
	}

	private void updateTelephonenumberAssignments(List<String> conflictingExtensions) {
		for (String extention : conflictingExtensions) {
			// A value of -1 or lower means no remote account was found for this extension, and it
			// is skipped.
			int accounid = federationHandler.getRemoteAccountIdByExtention(extention);
			if (accounid > -1) {
				de.galvimex.starface.helpers.CallHandlingUtils.updateFederationAccount(eventService, accounid);
			}
		}

	}

	/**
	 * Restores a telephone number by converting it to a NumberBlockBean or deletes
	 * it from the database.
	 *
	 * @param telephonenumberId The ID of the telephone number to be restored or
	 *                          deleted.
	 * @param con               The database connection.
	 * @throws SQLException If a database access error occurs.
	 */
	void restoreOrDeleteTelephoneNumber(int telephonenumberId, Connection con) throws SQLException {
		// Retrieve the NumberBlockBean associated with the telephone number
		NumberBlockBean numberBlockBean = getNumberblockBeanForPhoneNumberId(telephonenumberId, con);
		// The extension and the federation flag are read before any row is deleted or updated.
		String extention = getExtentionForPhoneNumberIdImpl(telephonenumberId, con);
		boolean isFederationLine = isExtentionGivenToRemoteUser(extention, con);

		// Clear the service entry associated with the telephone number
		String clearService = "delete from telephonenumber2service where telephonenumberid= ?";
		// Service links are removed in both branches, whether the number is converted back or
		// deleted.
		try (PreparedStatement ps = con.prepareStatement(clearService)) {
			ps.setInt(1, telephonenumberId);
			ps.execute();
		}

		if (numberBlockBean != null) {
			// If a NumberBlockBean is found, convert the emergency number to a phone number
			convertEmergencyNumber2PhoneNumber(numberBlockBean, telephonenumberId, con, isFederationLine);
		} else {
			// If no NumberBlockBean is found, delete the telephone number from the database
			String sql = "delete from telephonenumber where id = ?";
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				ps.setInt(1, telephonenumberId);
				ps.execute();
			}
		}
		// Runs after either branch, so listeners are told about both conversions and deletions.
		CallHandlingUtils.updatePhoneNumber(eventService, telephonenumberId);
	}

	/**
	 * Converts an emergency number back to a phone number.
	 *
	 * @param nbb               The NumberBlockBean to be converted.
	 * @param telephonenumberId The ID of the telephone number to be converted.
	 * @param con               The database connection.
	 * @param isFederationLine  True if the line is configured as a remote user.
	 * @throws SQLException If a database access error occurs.
	 */
	void convertEmergencyNumber2PhoneNumber(NumberBlockBean nbb, int telephonenumberId, Connection con,
										  boolean isFederationLine) throws SQLException {
		String telephoneNumberSql = "UPDATE telephonenumber SET telephonenumbertypeid=?, lineconfigurationid=?, numberblockid=?, name=null where id = ?";
		try (PreparedStatement ps = con.prepareStatement(telephoneNumberSql)) {
			// Type id 2 is used only when the number block has a line configuration and the number
			// is not a federation line. Otherwise type 1 is used. The name is always cleared.
			if (nbb.getLineConfigurationId() != 0 && isFederationLine == false) {
				ps.setInt(1, 2);
			} else {
				ps.setInt(1, 1);
			}
			ps.setInt(2, nbb.getLineConfigurationId());
			ps.setInt(3, nbb.getId());
			ps.setInt(4, telephonenumberId);
			ps.execute();
		}

		// For federation lines the number is linked again to the remote account's primary
		// telephone. Each lookup that finds nothing leaves "" or 0 in place, which skips the
		// remaining steps.
		if (isFederationLine) {
			String extention = "";
			String sql = "SELECT extention FROM telephonenumber WHERE id=?";
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				ps.setInt(1, telephonenumberId);
				ResultSet extentions = ps.executeQuery();

				if (extentions != null && extentions.next()) {
					extention = extentions.getString("extention");
				}
			}
			if (extention.isEmpty() == false) {
				int accountId = 0;
				String sqlAccountId = "SELECT accountid FROM remote_account WHERE internalnumber=?";
				try (PreparedStatement ps = con.prepareStatement(sqlAccountId)) {
					ps.setString(1, extention);
					ResultSet accountIds = ps.executeQuery();
					if (accountIds != null && accountIds.next()) {
						accountId = accountIds.getInt("accountid");
					}
				}

				if (accountId > 0) {
					int phoneid = 0;
					String sqlPhoneId = "SELECT primarytelephoneid FROM account WHERE id=?";
					try (PreparedStatement ps = con.prepareStatement(sqlPhoneId)) {
						ps.setInt(1, accountId);
						ResultSet phoneids = ps.executeQuery();

						if (phoneids != null && phoneids.next()) {
							phoneid = phoneids.getInt("primarytelephoneid");
						}
					}

					if (phoneid > 0) {
						// groupaccountid is fixed at 0. The NOT EXISTS check inserts no link if
						// one already exists for this account and telephone, so repeated runs add
						// no duplicates.
						sql = "INSERT INTO telephonenumber2telephone (groupaccountid, useraccountid, telephoneid, telephonenumberid, id) SELECT 0,?,?,?, (SELECT nextval('telephonenumber2telephone_id_seq')) WHERE NOT EXISTS (SELECT useraccountid FROM telephonenumber2telephone WHERE useraccountid = ? and telephoneid=?)";
						try (PreparedStatement ps = con.prepareStatement(sql)) {
							ps.setInt(1, accountId);
							ps.setInt(2, phoneid);
							ps.setLong(3, telephonenumberId);
							ps.setInt(4, accountId);
							ps.setInt(5, phoneid);
							ps.executeUpdate();
						}
						// Adds service id 1 only when the number has no service link yet.
						sql = "INSERT INTO telephonenumber2service (telephonenumberid, serviceid) SELECT ?,1 WHERE NOT EXISTS (SELECT telephonenumberid FROM telephonenumber2service WHERE telephonenumberid = ?)";
						try (PreparedStatement ps = con.prepareStatement(sql)) {
							ps.setLong(1, telephonenumberId);
							ps.setLong(2, telephonenumberId);
							ps.executeUpdate();
						}
					}
				}
			}
		}
	}


	// ##################################################################
	//
	// Emergency-Configuration
	//
	// ##################################################################

	/**
	 * Persists the emergency telephone codes into the database.
	 *
	 * @param toSave    The list of emergency units to be saved.
	 * @param locations The list of ETCLocationEntities to be used for matching.
	 * @param con       The database connection.
	 * @throws SQLException If a database access error occurs.
	 */
	private void persistEmergencyTelephoneCodes(List<EmergencyUnit> toSave, List<ETCLocationBean> locations,
												Connection con) throws SQLException {

		// Prepare the list of emergency units for saving
		List<EmergencyUnitBackendBean> saveList = prepareETCSaveList(toSave, locations);
		// The extension is bound as a LIKE pattern, so any % or _ in it act as wildcards.
		String cleanTelephonenumberTable = "DELETE FROM telephonenumber WHERE extention LIKE ?";
		String telephonenumberTable = "INSERT INTO telephonenumber (id, extention, telephonenumbertypeid, name) VALUES (?, ?, 3, ?);";
		String etcLocationTable = "INSERT INTO etclocation (id, locationname, editable) VALUES (?, ?, ?)";
		String etcAssignmentTable = "INSERT INTO etcassignment (id, numberid, lineconfigurationid, locationid, priority) VALUES (?, ?, ?, ?, ?)";
		// Locations that cannot be edited are preloaded as already saved, so they are never
		// inserted again.
		String notEditableLocations = "SELECT id FROM etclocation WHERE editable = false;";
		String telephonenumber2service = "INSERT INTO telephonenumber2service (telephonenumberid, serviceid) VALUES (?, ?)";
		String updatePhoneconfigTable = "UPDATE phoneconfig SET location = 0 WHERE location NOT IN (SELECT id FROM etclocation);";

		// A location shared by several numbers is inserted once only.
		Set<Integer> savedLocations = new HashSet<Integer>();

		// Retrieve non-editable locations from the database
		try (PreparedStatement notEditableLocationsStatement = con.prepareStatement(notEditableLocations);) {

			ResultSet rs = notEditableLocationsStatement.executeQuery();
			while (rs.next()) {
				savedLocations.add(rs.getInt(1));
			}
		}

		// Iterate through each emergency unit and save data
		for (EmergencyUnitBackendBean eu : saveList) {
			// Clean up existing telephone records
			try (PreparedStatement cleanTelephonenumberStatement = con.prepareStatement(cleanTelephonenumberTable);) {
				cleanTelephonenumberStatement.setString(1, eu.getNumber());
				cleanTelephonenumberStatement.executeUpdate();
			}

			// Save emergency number information
			int telephonenumberID;
			try (PreparedStatement telephonenumberStatement = con.prepareStatement(telephonenumberTable);) {
				telephonenumberID = getNextId("telephonenumber_id_seq");
				telephonenumberStatement.setInt(1, telephonenumberID);
				telephonenumberStatement.setString(2, eu.getNumber());
				telephonenumberStatement.setString(3, eu.getName());
				telephonenumberStatement.executeUpdate();
			}
			try (PreparedStatement telephonenumber2serviceStatement = con.prepareStatement(telephonenumber2service);) {
				telephonenumber2serviceStatement.setInt(1, telephonenumberID);
				telephonenumber2serviceStatement.setInt(2,
						CallServiceId.EmergencyService.getID());
				telephonenumber2serviceStatement.executeUpdate();
			}

			// Save location and line information for the emergency unit
			for (EmergencyLocationBackendBean eloc : eu.getLocations().values()) {

				// Editable locations not yet saved in this run are inserted with the id given by
				// the caller.
				if (savedLocations.contains(eloc.getLocationId()) == false) {
					try (PreparedStatement etcLocationStatement = con.prepareStatement(etcLocationTable);) {
						etcLocationStatement.setInt(1, eloc.getLocationId());
						etcLocationStatement.setString(2, eloc.getName());
						etcLocationStatement.setBoolean(3, eloc.isEditable());
						etcLocationStatement.executeUpdate();
					}
					savedLocations.add(eloc.getLocationId());
				}

				// Lines are stored in the order of the sorted list, and each line's position is
				// used as its priority.
				for (EmergencyLineBackendBean elin : eloc.getSortedLinesList()) {
					int etcassignmentID = getNextId("ETCassignment_id_seq");

					// Assign lines to the location for the emergency unit
					try (PreparedStatement etcAssignmentStatement = con.prepareStatement(etcAssignmentTable);) {
						etcAssignmentStatement.setInt(1, etcassignmentID);
						etcAssignmentStatement.setInt(2, telephonenumberID);
						etcAssignmentStatement.setInt(3, elin.getId());
						etcAssignmentStatement.setInt(4, eloc.getLocationId());
						etcAssignmentStatement.setInt(5, elin.getPosition());
						etcAssignmentStatement.executeUpdate();
					}
				}
			}
		}

		// Reset phone configs whose location no longer exists to location 0
		try (PreparedStatement updatePhoneconfigStatement = con.prepareStatement(updatePhoneconfigTable);) {
			updatePhoneconfigStatement.executeUpdate();
		}
	}

	/**
	 * Prepares a list of emergency units for saving, combining units with the same
	 * number into a single EmergencyUnit instance.
	 *
	 * @param toSave The list of emergency units to be saved.
	 * @return The list of prepared emergency units for saving.
	 */
	private List<EmergencyUnitBackendBean> prepareETCSaveList(List<EmergencyUnit> toSave,
															  List<ETCLocationBean> locations) {
		// Every location id used in toSave must be present in locations. A missing id makes
		// locationMap.get return null and throws.
		Map<Integer, ETCLocationBean> locationMap = new HashMap<>();
		for (ETCLocationBean loc : locations) {
			locationMap.put(loc.getId(), loc);
		}

		Map<String, EmergencyUnitBackendBean> saveMapping = new HashMap<>();
		// Units that share a number are merged into one backend bean. The name and other unit data
		// come from the first unit seen with that number.
		for (EmergencyUnit eu : toSave) {
			EmergencyUnitBackendBean eub = saveMapping.get(eu.getNumber());
			if (eub == null) {
				eub = new EmergencyUnitBackendBean(eu);
				saveMapping.put(eu.getNumber(), eub);
			}
			EmergencyLocationBackendBean location = eub.getLocations().get(eu.getLocationId());
			if (location == null) {
				int id = eu.getLocationId();
				String name = locationMap.get(id).getName();
				boolean edit = locationMap.get(id).isEditable();
				location = new EmergencyLocationBackendBean(id, name, edit);
				eub.getLocations().put(eu.getLocationId(), location);
			}
			for (EmergencyLineBackendBean line : eu.getAssignedLines()) {
				location.addLine(line);
			}

		}
		locationMap.clear();
		// The order follows HashMap values, so numbers are saved in no defined order.
		List<EmergencyUnitBackendBean> emergencyUnitBackendBeans = new LinkedList<>(saveMapping.values());
		saveMapping.clear();

		return emergencyUnitBackendBeans;
	}

	/**
	 * Checks for already assigned extensions when saving emergency settings.
	 * This method evaluates whether a given extension is already in use by
	 * checking the database for the same number, and then validates if the line is
	 * already being used.
	 * <p>
	 *
	 * @param toSave The list of {@link EmergencyUnit} objects to validate.
	 * @return A list of extensions that are already assigned, or null on error.
	 */
	public List<String> checkForAlreadyAssignedNumbers(List<EmergencyUnit> toSave) {

		try (Connection con = getConnection()) {
			return checkForAlreadyAssignedNumbers(toSave, con);
		} catch (SQLException e) {
			log.error("Error while validating Emergency-Settings: \n" + e.getMessage());
		}
		return null;
	}

	/**
	 * Works in two passes. The first finds extensions that exist outside any emergency assignment.
	 * The second keeps only those that are actually in use.
	 */
	private List<String> checkForAlreadyAssignedNumbers(List<EmergencyUnit> toSave, Connection con)
			throws SQLException {

		List<String> extentions = extractExtentionsFromEmergencyUnits(toSave);

		List<String> suspects = lookupNonETCExtentions(extentions, con);
		// Check if the given numbers are assigned
		if (!suspects.isEmpty()) {
			List<String> alreadyAssignedExtentions = checkIfExtentionsAreAssigned(suspects, con);
			if (!alreadyAssignedExtentions.isEmpty()) {
				return alreadyAssignedExtentions;
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Returns those extensions that are used as a primary internal number, are
	 * assigned to a telephone or have a service.
	 */
	private List<String> checkIfExtentionsAreAssigned(List<String> suspects, Connection con) throws SQLException {
		List<String> alreadyAssignedLines = new LinkedList<>();
		// An extension counts as in use if it is the primary internal number of an account, is
		// linked to a telephone, or has a service. The match uses LIKE, as in the lookup below.
		String sql = "SELECT id FROM telephonenumber WHERE extention like ? AND (id IN (SELECT primaryinternalnumberid FROM account) OR id IN (SELECT telephonenumberid FROM telephonenumber2telephone) OR id IN (SELECT telephonenumberid FROM telephonenumber2service))";

		for (String suspectExtention : suspects) {
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				ps.setString(1, suspectExtention);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					alreadyAssignedLines.add(suspectExtention);
				}
			}
		}
		return alreadyAssignedLines;
	}

	/**
	 * Returns the extensions that exist as telephone numbers not assigned to an
	 * emergency configuration.
	 */
	private List<String> lookupNonETCExtentions(List<String> extentions, Connection con) throws SQLException {

		List<String> suspects = new LinkedList<>();
		String sql = "select extention from telephonenumber where extention like ? and id not in (select numberid from etcassignment)";
		for (String extention : extentions) {
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				ps.setString(1, extention);

				// Führen Sie die Abfrage aus
				ps.execute();

				ResultSet rs = ps.getResultSet();

				// Überprüfen, ob es ein Ergebnis gibt
				if (rs.next()) {
					// Only the first matching row is added for each extension. The stored
					// extension string is added, not the input value.
					suspects.add(rs.getString("extention"));
				}
			}
		}
		return suspects;
	}

}
