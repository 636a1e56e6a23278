/*
 * Reads and writes music-on-hold groups: a group row in musiconhold, its linked phone numbers in
 * telephonenumber2moh, and its linked group and user accounts in account2moh. The read paths load
 * a group row and then, on the same connection, fill in its numbers, assigned groups, assigned
 * users and the audio file names from SystemUtils. The save and delete paths run on one connection
 * with auto-commit off, so the main row and its link rows change together or are rolled back
 * together. getMusicOnHoldForCall resolves a call to a group name, looking up the phone number
 * first and the account second.
 */
package de.galvimex.starface.persistence.connector;

import de.galvimex.starface.db.helpers.SystemUtils;
import de.galvimex.starface.persistence.databean.config.MusicOnHoldGroup;
import de.galvimex.starface.persistence.databean.core.Group;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.galvimex.starface.persistence.databean.core.UserData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * DatabaseHandler fuer allgemeine Ressourcenverwaltung. Z.Zt. hauptsaechlich
 * fuer Music on Hold
 */
public class ResourceDataHandler extends DatabaseHandlerAbstract {

	/**
	 * Supplies the full group list that getAvailableGroups narrows down.
	 */
	public GroupHandler						groupHandler;
	/**
	 * Supplies the simple user list that getAvailableUsers narrows down.
	 */
	public PersonAndAccountHandler			personAndAccountHandler;
	public WireSettingsHandler				wireSettingsHandler;

	/**
	 * The LEFT JOINs keep a link row even when its number or number block is missing, so extension
	 * and prefix fields can come back null while the id is still set.
	 */
	private List<PhoneNumberBeanLite> getPhoneNumbers(int mohId, Connection con) throws SQLException {
		List<PhoneNumberBeanLite> numbers = new ArrayList<>();
		String sql = "SELECT t1.telephonenumberid, t2.extention, nb.exitcode, nb.countrycode, nb.localareacode "
				+ "FROM telephonenumber2moh AS t1 " + "LEFT JOIN telephonenumber AS t2 ON t2.id = t1.telephonenumberid "
				+ "LEFT JOIN numberblocks AS nb ON t2.numberblockid = nb.id " + "WHERE t1.mohid = ?";
		try (PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setInt(1, mohId);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				PhoneNumberBeanLite p = new PhoneNumberBeanLite();
				p.setId(rs.getInt("telephonenumberid"));
				p.setExitCode(rs.getString("exitcode"));
				p.setNationalPrefix(rs.getString("countrycode"));
				p.setLocalPrefix(rs.getString("localareacode"));
				p.setPhoneNumber(rs.getString("extention"));
				numbers.add(p);
			}
		}
		return numbers;
	}

	/**
	 * Returns all groups except those whose account is already linked to some music-on-hold group.
	 * The LEFT JOIN does not restrict the rows, so the filter holds every linked account id above
	 * 0, including user accounts.
	 */
	public List<Group> getAvailableGroups() {
		List<Group> groups = groupHandler.getGroups();
		List<Integer> filter = new ArrayList<>();

		String sql = "SELECT a.accountid "
				+ "FROM account2moh AS a "
				+ "LEFT JOIN logicalgroup AS l ON a.accountid = l.accountid "
				+ "WHERE a.accountid > 0";

		try (Connection con = getConnection()) {
			try (PreparedStatement stmt = con.prepareStatement(sql);
					ResultSet rs = stmt.executeQuery();) {
				while (rs.next()) {
					filter.add(rs.getInt(1));
				}
			}
		} catch (SQLException e) {
			log.warn("getAvailableGroups", e);
		}

		groups.removeIf(g -> filter.contains(g.getAccountId()));

		return groups;
	}

	/**
	 * Same filtering as getAvailableGroups, applied to users. An account linked to any
	 * music-on-hold group is hidden from the selection.
	 */
	public List<UserData> getAvailableUsers() {
		List<UserData> users = personAndAccountHandler.getSimpleUserList();

		String sql = "SELECT a.accountid "
				+ "FROM account2moh AS a "
				+ "LEFT JOIN person AS p ON a.accountid = p.accountid "
				+ "WHERE a.accountid > 0";

		List<Integer> filter = new ArrayList<>();

		try (Connection con = getConnection()) {
			try (PreparedStatement stmt = con.prepareStatement(sql);
					ResultSet rs = stmt.executeQuery();) {
				while (rs.next()) {
					filter.add(rs.getInt(1));
				}
			}
		} catch (SQLException e) {
			log.warn("getAvailableUsers", e);
		}

		users.removeIf(u -> filter.contains(u.getAccountId()));

		return users;
	}

	/**
	 * The WHERE on a.mohid discards rows without a matching link, so only logical groups whose
	 * account is linked to this mohId are returned.
	 */
	private List<Group> getAssignedGroups(int mohId, Connection con) throws SQLException {
		List<Group> groups = new ArrayList<>();
		String sql = "SELECT l.id, l.accountid, l.description "
				+ "FROM (logicalgroup AS l INNER JOIN account ON l.accountid = account.id AND l.accountid > 0) "
				+ "LEFT JOIN account2moh AS a ON a.accountid = account.id "
				+ "WHERE a.mohid = ?";
		try (PreparedStatement pstmt = con.prepareStatement(sql);) {
			pstmt.setInt(1, mohId);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				Group e = new Group();
				e.setDescription(rs.getString("description"));
				e.setAccountId(rs.getInt("accountid"));
				e.setId(rs.getInt("id"));
				groups.add(e);
			}
			return groups;
		}
	}

	/**
	 * Same join shape as getAssignedGroups, but on person rows. Only accountid and the names are
	 * filled in.
	 */
	private List<UserData> getAssignedUsers(int mohId, Connection con) throws SQLException {
		List<UserData> users = new ArrayList<>();
		String sql = "SELECT p.accountid, p.firstname, p.familyname "
				+ "FROM (person AS p INNER JOIN account ON p.accountid = account.id AND p.accountid > 0) "
				+ "LEFT JOIN account2moh AS a ON a.accountid = account.id "
				+ "WHERE a.mohid = ?";
		try (PreparedStatement pstmt = con.prepareStatement(sql);) {
			pstmt.setInt(1, mohId);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				UserData u = new UserData();
				u.setFamilyName(rs.getString("familyname"));
				u.setFirstName(rs.getString("firstname"));
				u.setAccountId(rs.getInt("accountid"));
				users.add(u);
			}
		}
		return users;
	}

	/**
	 * Default listing: no search filter, sorted by name ascending.
	 */
	public List<MusicOnHoldGroup> getMusicOnHoldGroups() {
		return getMusicOnHoldGroups(null, true);
	}

	/**
	 * A blank searchTerm means no WHERE clause. Otherwise it is wrapped as a substring pattern, so
	 * "jazz" becomes "%jazz%". The sort direction is taken from the boolean only, never from
	 * caller text.
	 */
	public List<MusicOnHoldGroup> getMusicOnHoldGroups(String searchTerm, boolean orderAsc) {
		List<MusicOnHoldGroup> groups = new ArrayList<>();
		String sql = "SELECT id, name, directory FROM musiconhold";
		if (!StringUtils.isBlank(searchTerm)) {
			sql += " WHERE name LIKE ? ";
		}
		sql += " ORDER BY name " + (orderAsc ? "ASC" : "DESC");
		try (Connection con = getConnection();
				PreparedStatement pstmt = con.prepareStatement(sql);) {
			if (!StringUtils.isBlank(searchTerm)) {
				pstmt.setString(1, "%" + searchTerm + "%");
			}
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				// Each row triggers three further queries on the same connection while this result
				// set is still open.
				MusicOnHoldGroup m = createMusicOnHoldGroup(rs, con);
				groups.add(m);
			}
		} catch (SQLException e) {
			log.warn("getMusicOnHoldGroups", e);
		}
		return groups;
	}

	/**
	 * Reads id, name and directory from the current row, then uses the id for the link lookups and
	 * the name for the file lookup.
	 */
	private MusicOnHoldGroup createMusicOnHoldGroup(ResultSet rs, Connection con) throws SQLException {
		MusicOnHoldGroup m = new MusicOnHoldGroup();
		m.setId(rs.getInt("id"));
		m.setName(rs.getString("name"));
		m.setDirectory(rs.getString("directory"));

		m.setNumbers(getPhoneNumbers(m.getId(), con));
		m.setFilenames(SystemUtils.getMohFilesForGroup(m.getName()));
		m.setGroups(getAssignedGroups(m.getId(), con));
		m.setUsers(getAssignedUsers(m.getId(), con));

		return m;
	}

	/**
	 * Returns null when no row has this id. If a later query fails, the partly filled object is
	 * still returned after the warning is logged.
	 */
	public MusicOnHoldGroup getMusicOnHoldGroupById(int mohId) {
		MusicOnHoldGroup g = new MusicOnHoldGroup();
		String sql = "SELECT id, name, directory FROM musiconhold WHERE id = ?";
		try (Connection con = getConnection();
				PreparedStatement pstmt = con.prepareStatement(sql);) {
			pstmt.setInt(1, mohId);
			ResultSet rs = pstmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			g.setId(rs.getInt("id"));
			g.setName(rs.getString("name"));
			g.setDirectory(rs.getString("directory"));
			g.setFilenames(SystemUtils.getMohFilesForGroup(g.getName()));
			g.setGroups(getAssignedGroups(g.getId(), con));
			g.setNumbers(getPhoneNumbers(g.getId(), con));
			g.setUsers(getAssignedUsers(g.getId(), con));
		} catch (SQLException e) {
			log.warn("getMusicOnHoldGroupById", e);
		}
		return g;
	}

	/**
	 * id is looked up as a telephone number id first. Only if no number link exists is the account
	 * link consulted. A mohid of 0 means no assignment and yields null.
	 */
	public String getMusicOnHoldForCall(int id, int accountId) {
		String sql = "SELECT mohid FROM telephonenumber2moh WHERE telephonenumberid = ?";
		int mohid = 0;
		try (Connection con = getConnection();
				PreparedStatement pstmt = con.prepareStatement(sql);) {
			pstmt.setInt(1, id);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				mohid = rs.getInt(1);
			} else {
				sql = "SELECT mohid FROM account2moh WHERE accountid = ?";
				try (PreparedStatement stmt = con.prepareStatement(sql);) {
					stmt.setInt(1, accountId);
					ResultSet rs2 = stmt.executeQuery();
					if (rs2.next()) {
						mohid = rs2.getInt(1);
					} else {
						mohid = 0;
					}
				}
			}
		} catch (SQLException e) {
			log.warn("getMusicOnHoldForCall", e);
		}
		if (mohid > 0) {
			// This opens a second connection to load the whole group, although only its name is
			// used.
			return getMusicOnHoldGroupById(mohid).getName();
		} else {
			return null;
		}
	}

	/**
	 * Link rows for a group are deleted before the musiconhold row itself, both here and in
	 * saveMusicOnHoldGroup.
	 */
	private void deleteAssignedPhoneNumbers(Connection con, int mohId) throws SQLException {
		String sql = "DELETE FROM telephonenumber2moh WHERE mohid = ?";
		try (PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setInt(1, mohId);
			pstmt.executeUpdate();
		}
	}

	private void deleteAssignedAccounts(Connection con, int mohId) throws SQLException {
		String sql = "DELETE FROM account2moh WHERE mohid = ?";
		try (PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setInt(1, mohId);
			pstmt.executeUpdate();
		}
	}

	/**
	 * The phone number links, the account links and the group row are removed in one transaction.
	 * Any failure rolls back all three deletes.
	 */
	public void deleteMusicOnHoldGroup(int mohId) {
		String sql = "DELETE FROM musiconhold WHERE id = ?";
		try (Connection con = getConnection()) {
			con.setAutoCommit(false);
			try (PreparedStatement pstmt = con.prepareStatement(sql);) {
				deleteAssignedPhoneNumbers(con, mohId);
				deleteAssignedAccounts(con, mohId);
				pstmt.setInt(1, mohId);
				pstmt.executeUpdate();
				con.commit();
			} catch (SQLException e) {
				rollback(con, e);
			}
		} catch (SQLException e) {
			log.error(e);
		}
	}

	/**
	 * Returns false only when a row with this name exists under a different id. No row, or a row
	 * with the same id, counts as free. Only the first matching row is compared.
	 */
	private boolean checkName(String name, int id, Connection con) throws SQLException {
		String sql = "SELECT id FROM musiconhold WHERE name = ?";
		try (PreparedStatement ps = con.prepareStatement(sql);) {
			ps.setString(1, name);
			ResultSet r = ps.executeQuery();
			if (r.next()) {
				if (id != r.getInt(1)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Collects the ids of all phone numbers already linked to any music-on-hold group.
	 */
	public List<Integer> filterNumbers() {
		List<Integer> filter = new ArrayList<>();
		String sql = "SELECT telephonenumberid FROM telephonenumber2moh";
		try (Connection con = getConnection();
				PreparedStatement pstmt = con.prepareStatement(sql);
				ResultSet rs = pstmt.executeQuery();) {
			while (rs.next()) {
				filter.add(rs.getInt(1));
			}
		} catch (SQLException e) {
			log.warn("filterNumbers", e);
		}
		return filter;
	}

	/**
	 * Returns false when the name belongs to another group, or when any step fails and the
	 * transaction is rolled back. It returns true only after commit.
	 */
	public boolean saveMusicOnHoldGroup(MusicOnHoldGroup mg) {
		try (Connection con = getConnection();) {
			con.setAutoCommit(false);
			// This check runs before the transaction's writes. On a name clash the connection
			// closes without a commit.
			if (!checkName(mg.getName(), mg.getId(), con)) {
				return false;
			}
			try {
				String sql = "SELECT id FROM musiconhold WHERE id = ?";
				boolean recordExists;
				try (PreparedStatement p = con.prepareStatement(sql)) {
					p.setInt(1, mg.getId());
					ResultSet rs = p.executeQuery();
					// Whether a row with this id exists decides between UPDATE and INSERT, so the
					// caller sets the id for new groups as well.
					recordExists = rs.next();
				}
				if (recordExists) {
					sql = "UPDATE musiconhold SET name = ?, directory = ? WHERE id = ?";
					try (PreparedStatement stmt = con.prepareStatement(sql);) {
						stmt.setString(1, mg.getName());
						// A name equal to "default", in any case, is stored with an empty
						// directory. Any other name is also used as the directory.
						String directory = "";
						if (!StringUtils.equalsIgnoreCase(mg.getName(), "default")) {
							directory = mg.getName();
						}
						stmt.setString(2, directory);
						stmt.setInt(3, mg.getId());
						stmt.executeUpdate();
					}
				} else {
					sql = "INSERT INTO musiconhold (id, name, directory) VALUES (?,?,?)";
					try (PreparedStatement stmt = con.prepareStatement(sql);) {
						stmt.setInt(1, mg.getId());
						stmt.setString(2, mg.getName());
						String directory = "";
						if (!StringUtils.equalsIgnoreCase(mg.getName(), "default")) {
							directory = mg.getName();
						}
						stmt.setString(3, directory);
						stmt.executeUpdate();
					}
				}
				// Number links are replaced wholesale: all old rows for this id are deleted, then
				// one row is inserted per number in the bean.
				sql = "DELETE FROM telephonenumber2moh WHERE mohid = ?";
				try (PreparedStatement p2 = con.prepareStatement(sql);) {
					p2.setInt(1, mg.getId());
					p2.executeUpdate();
				}

				for (PhoneNumberBeanLite b : mg.getNumbers()) {
					sql = "INSERT INTO telephonenumber2moh (telephonenumberid, mohid) VALUES (?,?)";
					try (PreparedStatement stmt = con.prepareStatement(sql);) {
						stmt.setInt(1, b.getId());
						stmt.setInt(2, mg.getId());
						stmt.executeUpdate();
					}
				}

				// Groups and users share account2moh, so both loops below insert into the table
				// cleared here.
				deleteAssignedAccounts(con, mg.getId());

				for (Group g : mg.getGroups()) {
					sql = "INSERT INTO account2moh (accountid, mohid) VALUES (?,?)";
					try (PreparedStatement stmt = con.prepareStatement(sql);) {
						stmt.setInt(1, g.getAccountId());
						stmt.setInt(2, mg.getId());
						stmt.executeUpdate();
					}
				}

				for (UserData u : mg.getUsers()) {
					sql = "INSERT INTO account2moh (accountid, mohid) VALUES (?,?)";
					try (PreparedStatement stmt = con.prepareStatement(sql);) {
						stmt.setInt(1, u.getAccountId());
						stmt.setInt(2, mg.getId());
						stmt.executeUpdate();
					}
				}
				con.commit();
				return true;
			} catch (Exception e) {
				rollback(con, e);
			}
		} catch (SQLException e) {
			log.error(e);
		}
		return false;
	}

	/**
	 * Draws the next value from the musiconhold_id_seq sequence with the PostgreSQL nextval
	 * function. It returns 0 if the query fails.
	 */
	public int getNextMusicOnHoldId() {
		String sql = "SELECT nextval('musiconhold_id_seq')";
		int id = 0;
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql);
				ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				id = rs.getInt(1);
			}
		} catch (SQLException e) {
			log.error("getNextMusicOnHoldId", e);
		}
		return id;
	}

}
