package de.galvimex.starface.persistence.connector;

import callhandling.PrimaryPhoneChangedEventTrigger;
import de.starface.ch.routing.service.CallServiceId;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.annotation.SubComponentField;
import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.persistence.databean.config.line.LineConfigurationBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberInfoBean;
import de.galvimex.starface.persistence.databean.selectfilter.SelectFilter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CATConnectorPGSQL extends DatabaseHandlerAbstract {

	@SubComponentField(5)
	PrimaryPhoneChangedEventTrigger primaryPhoneChangedEventTrigger;

	@ComponentField
	SipAndPhonesHandler sipAndPhonesHandler;

	/**
	 * Saves a selectfilter
	 *
	 * @param selectFilter
	 * @return the SelectFilter (new or updated)
	 */
	public SelectFilter saveSelectFilter(final SelectFilter selectFilter)
	{
		// An id of 0 or below is treated as a new filter and created; any positive id is updated.
		if (selectFilter.getId() > 0)
		{
			if(log.isDebugEnabled()) log.debug("saveSelectFilter: updating selectfilter");
			return updateSelectFilter(selectFilter);
		}
		else
		{
			if(log.isDebugEnabled()) log.debug("saveSelectFilter: saving selectfilter");
			return createSelectFilter(selectFilter);
		}
	}

	/**
	 * Get a List of all available LineConfigurationBeans
	 *
	 * @return a List of all available LineConfigurationBeans
	 */
	public List<LineConfigurationBean> getLineConfigurationBeansAll() {
		final List<LineConfigurationBean> ret = new ArrayList<>();

		String sql = "SELECT id, wirename, zapataconf, connectiontype, groupnumber FROM lineconfiguration";
		try(Connection con = this.getConnection();
            	PreparedStatement stmt = con.prepareStatement(sql);
            	ResultSet rs = stmt.executeQuery();) {
			while(rs.next()){
				LineConfigurationBean b = new LineConfigurationBean();
				b.setId(rs.getInt(1));
				b.setWireName(rs.getString(2));
				b.setZapataConf(rs.getString(3));
				b.setConnectionType(rs.getInt(4));
				b.setGroupNumber(rs.getInt(5));
				ret.add(b);
			}
		} catch (SQLException e) {
			log.error("getLineConfigurationBeans", e);
		}
		return ret;
	}

	public List<LineConfigurationBean> getExternalLineConfigurationWithoutFederationBeans() {
		return getExternalLineConfigurationBeans(false);
	}

	/**
	 * Get a List of all available lines, which could be used from outside the system
	 * (no FXO or NT lines; remote federation lines only if includeRemote is set)
	 *
	 * @return a List of all available LineConfigurationBeans
	 */
	public List<LineConfigurationBean> getExternalLineConfigurationBeans(boolean includeRemote) {
		final List<LineConfigurationBean> ret = new ArrayList<>();

		// Excludes id 0 and FXO or NT lines. A NULL zapataconf also drops out, because NOT IN
		// yields unknown for NULL.
		String sql = "SELECT ln.id, ln.wirename, ln.zapataconf, ln.connectiontype, ln.groupnumber FROM lineconfiguration as ln WHERE ln.id > 0 AND ln.zapataconf NOT in('FXO','NT')";
		if (!includeRemote)
		{
			// Lines referenced by a site row are left out unless includeRemote is true.
			sql += " AND ln.id NOT IN(SELECT lineconfigid FROM site)";
		}

		try(Connection con = this.getConnection();
            	PreparedStatement stmt = con.prepareStatement(sql);
            	ResultSet rs = stmt.executeQuery();) {
			while(rs.next()){
				LineConfigurationBean b = new LineConfigurationBean();
				b.setId(rs.getInt(1));
				b.setWireName(rs.getString(2));
				b.setZapataConf(rs.getString(3));
				b.setConnectionType(rs.getInt(4));
				b.setGroupNumber(rs.getInt(5));
				ret.add(b);
			}
		} catch (SQLException e) {
			log.error("getLineConfigurationBeans", e);
		}
		return ret;
	}

	@Nonnull
	public List<PhoneNumberInfoBean> getAssignedTelephoneNumbers(int numberTypeID, @Nullable final String searchTerm)
	{
		final List<PhoneNumberInfoBean> list = new ArrayList<>();
		String search = null;
		if (searchTerm != null)
		{
			// Any % or _ inside searchTerm keeps its LIKE wildcard meaning.
			search = "%"+searchTerm+"%";
		}

		final StringBuilder sb = new StringBuilder();
		// The first branch lists numbers of accounts joined to a person, the second of accounts
		// joined to a logicalgroup. A numberTypeID of 0 or below means no type filter.
		sb.append("SELECT id,number,type,owner,ownertype,ownername,individualID,lineid,wirename,exitcode,localareacode,countrycode FROM (");

		sb.append(" SELECT DISTINCT tn.id AS id, tn.extention AS number, tn.telephonenumbertypeid AS type, nb.exitcode, nb.countrycode, nb.localareacode, lc.id AS lineid, lc.wirename,");
		sb.append(" t2t.useraccountid AS owner, a.accounttypeid AS ownertype, p.familyname || ', ' || p.firstname AS ownername, p.id AS individualID");
		sb.append(" FROM telephonenumber2telephone t2t");
		sb.append(" JOIN telephonenumber tn ON t2t.telephonenumberid=tn.id");
		sb.append(" JOIN account a ON t2t.useraccountid=a.id");
		sb.append(" JOIN person p ON a.id=p.accountid");
		sb.append(" LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id");
		sb.append(" LEFT JOIN lineconfiguration lc ON tn.lineconfigurationid=lc.id");
		sb.append(" WHERE a.accounttypeid = 1");
		if(numberTypeID > 0)
		{
			sb.append(" AND tn.telephonenumbertypeid = ?");
		}
		// Keeps only rows where the number is assigned to the user directly; the group branch
		// below uses the mirror condition.
		sb.append(" AND t2t.groupaccountid = 0"); // to avoid double listing

		sb.append(" UNION");

		sb.append(" SELECT DISTINCT tn.id AS id, tn.extention AS number, tn.telephonenumbertypeid AS type, nb.exitcode, nb.countrycode, nb.localareacode, lc.id AS lineid, lc.wirename,");
		sb.append(" t2t.groupaccountid AS owner, a.accounttypeid AS ownertype, lg.description AS ownername, lg.id AS individualID");
		sb.append(" FROM telephonenumber2telephone t2t");
		sb.append(" JOIN telephonenumber tn ON t2t.telephonenumberid=tn.id");
		sb.append(" JOIN account a ON t2t.groupaccountid=a.id");
		sb.append(" JOIN logicalgroup lg ON a.id=lg.accountid");
		sb.append(" LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id");
		sb.append(" LEFT JOIN lineconfiguration lc ON tn.lineconfigurationid=lc.id");
		sb.append(" WHERE a.accounttypeid = 5");
		if(numberTypeID > 0)
		{
			sb.append(" AND tn.telephonenumbertypeid = ?");
		}
		sb.append(" AND t2t.useraccountid = 0"); //to avoid double listing
		sb.append(") as foo");


		if(null != search)
		{
			// Applied to the outer select so both branches are filtered by their aliased columns.
			// In PostgreSQL, number uses case-sensitive LIKE and ownername uses case-insensitive
			// ILIKE.
			sb.append(" WHERE (number LIKE ? OR ownername ILIKE ?)");
		}

		try(Connection con = this.getConnection();
            	PreparedStatement pstmt = con.prepareStatement(sb.toString()))
		{
			int parameterIndex = 1;

			// Each UNION branch has its own type placeholder, so the id is bound twice before the
			// two search strings. Placeholder order is type, type, search, search; changing the
			// SQL order means changing this order too.
			if(numberTypeID > 0)
			{
				pstmt.setInt(parameterIndex++,numberTypeID);
				pstmt.setInt(parameterIndex++,numberTypeID);
			}

			if(null != search)
			{
				pstmt.setString(parameterIndex++,search);
				pstmt.setString(parameterIndex,search);
			}

			try(ResultSet result = pstmt.executeQuery())
			{
				while(result.next())
				{
					int id = result.getInt("id");
					String extention = result.getString("number");
					int type = result.getInt("type");
					int owner = result.getInt("owner");
					int ownertype = result.getInt("ownertype");
					String ownername = result.getString("ownername");
					String individualID = result.getString("individualID");
					int lineID = result.getInt("lineid");
					String lineName = result.getString("wirename");

					PhoneNumberInfoBean infoBean = new PhoneNumberInfoBean(id, type, extention, owner, ownertype);
					infoBean.setOwnerName(ownername);
					infoBean.setIndividualID(individualID);
					infoBean.setExitCode(result.getString("exitcode"));
					infoBean.setLocalPrefix(result.getString("localareacode"));
					infoBean.setNationalPrefix(result.getString("countrycode"));
					infoBean.setLineID(lineID);
					// The line id is 0 when the LEFT JOIN found no line, since getInt maps NULL to
					// 0. The line name is set only for a real line.
					if(lineID > 0)
						infoBean.setLineName(lineName);
					list.add(infoBean);
				}
			}
		}
		catch(SQLException e)
		{
			log.error("getAssignedTelephoneNumbers",e);
		}

		return list;
	}

	@Nonnull
	public List<PhoneNumberInfoBean> getAssignedConferenceNumbers(@Nonnull String conferenceDisplayText, int numberTypeID, @Nullable String searchTerm)
	{
		final List<PhoneNumberInfoBean> list = new ArrayList<>();
		final int managedConferenceServiceId = CallServiceId.ManagedConferenceService.getID();
		final String search;
		if(searchTerm == null) search = "%%"; else  search = "%"+searchTerm.toUpperCase()+"%";

		// - build query
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT DISTINCT tn.id AS id, tn.extention AS number, tn.telephonenumbertypeid AS type, nb.exitcode, nb.countrycode, nb.localareacode, lc.id AS lineid, lc.wirename,");
		// Every row gets ownertype 6 and an empty individualID. The owner name is not selected and
		// comes from conferenceDisplayText.
		sb.append(" s.id AS owner, 6 AS ownertype, '' AS individualID");
		sb.append(" FROM telephonenumber AS tn");
		sb.append(" LEFT JOIN telephonenumber2service AS t2s ON t2s.telephonenumberid = tn.id");
		sb.append(" LEFT JOIN service AS s ON s.id = t2s.serviceid");
		sb.append(" LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id");
		sb.append(" LEFT JOIN lineconfiguration lc ON tn.lineconfigurationid=lc.id");
		sb.append(" WHERE tn.id >0 AND s.id = ?");

		if(numberTypeID > 0)
		{
			// Appended as an int literal rather than a placeholder, so the bind indexes below stay
			// fixed at 1 to 4.
			sb.append(" AND tn.telephonenumbertypeid = ").append(numberTypeID);
		}

		// search in conference ( room ) number or display text
		sb.append(" AND ( tn.extention LIKE ?");
		// Compares the display text with the pattern. When the display text matches, every
		// conference number passes no matter what its extension is. A null searchTerm gives "%%",
		// which matches any non-null text.
		sb.append(" OR ? LIKE ? ) ");

		// execute
		final String sql = sb.toString();
		try(Connection con = this.getConnection(); PreparedStatement pstmt = con.prepareStatement(sql))
		{
			pstmt.setInt(1, managedConferenceServiceId);
			pstmt.setString(2, search);
			// Upper-cased to match the upper-cased pattern. The extension LIKE also gets the
			// upper-cased pattern, which only affects letters.
			pstmt.setString(3, conferenceDisplayText.toUpperCase());
			pstmt.setString(4, search);

			try(ResultSet result = pstmt.executeQuery())
			{
				while(result.next())
				{
					int id = result.getInt("id");
					String extention = result.getString("number");
					int type = result.getInt("type");
					int owner = result.getInt("owner");
					int ownertype = result.getInt("ownertype");
					String individualID = result.getString("individualID");
					int lineID = result.getInt("lineid");
					String lineName = result.getString("wirename");

					PhoneNumberInfoBean infoBean = new PhoneNumberInfoBean(id, type, extention, owner, ownertype);
					infoBean.setOwnerName(conferenceDisplayText);
					infoBean.setIndividualID(individualID);
					infoBean.setExitCode(result.getString("exitcode"));
					infoBean.setLocalPrefix(result.getString("localareacode"));
					infoBean.setNationalPrefix(result.getString("countrycode"));
					infoBean.setLineID(lineID);
					if(lineID > 0)
					{
						infoBean.setLineName(lineName);
					}
					list.add(infoBean);
				}
			}
		}
		catch(SQLException e)
		{
			log.error("getAssignedTelephoneNumbers",e);
		}

		return list;
	}

	@Nonnull
	public List<PhoneNumberInfoBean> getAssignedModuleNumbers(int numberTypeID, @Nullable String searchTerm, @Nonnull ModuleRegistry modReg)
	{
		final List<PhoneNumberInfoBean> list = new ArrayList<>();
		// Guards against null despite the annotation and returns an empty list.
		if (modReg == null)
			return list;

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT DISTINCT tn.id AS id, tn.extention AS number, tn.telephonenumbertypeid AS type, nb.exitcode, nb.countrycode, nb.localareacode, lc.id AS lineid, lc.wirename,");
		// Every row gets ownertype 3. s.name is replaced by the registry instance name before use.
		sb.append(" s.id AS owner, 3 AS ownertype, s.name AS ownername, '' AS individualID");
		sb.append(" FROM telephonenumber AS tn");
		sb.append(" LEFT OUTER JOIN telephonenumber2service AS t2s ON t2s.telephonenumberid = tn.id");
		sb.append(" LEFT OUTER JOIN service AS s ON s.id = t2s.serviceid");
		sb.append(" LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id");
		sb.append(" LEFT JOIN lineconfiguration lc ON tn.lineconfigurationid=lc.id");
		// Only service names containing a colon are selected; these are the rows that
		// extractInstanceId is then applied to.
		sb.append(" WHERE tn.id >0 AND s.name LIKE ?");

		if(numberTypeID > 0)
		{
			sb.append(" AND tn.telephonenumbertypeid  = ?");
		}

		final String sql = sb.toString();
		try(Connection con = this.getConnection(); PreparedStatement pstmt = con.prepareStatement(sql))
		{
			pstmt.setString(1, "%:%");

			if(numberTypeID > 0)
			{
				pstmt.setInt(2, numberTypeID);
			}

			try(ResultSet result = pstmt.executeQuery())
			{
				while(result.next())
				{
					int id = result.getInt("id");
					String extention = result.getString("number");
					int type = result.getInt("type");
					int owner = result.getInt("owner");
					int ownertype = result.getInt("ownertype");
					String ownername = result.getString("ownername");
					int lineID = result.getInt("lineid");
					String lineName = result.getString("wirename");

					PhoneNumberInfoBean infoBean = new PhoneNumberInfoBean(id, type, extention, owner, ownertype);
					Optional<String> instanceIdOption = ModuleRegistry.extractInstanceId(ownername);
					// Rows with no instance id, or whose instance is not in the registry, are
					// skipped.
					if (instanceIdOption.isPresent())
					{
						final String instanceId = instanceIdOption.get();
						final ModuleInstance i = modReg.getInstance(instanceId);
						if (i == null)
							continue;
						
						ownername = i.getName();
						// no search term matches every module number
						if (searchTerm != null && !ownername.toUpperCase().contains(searchTerm.toUpperCase()) && !extention.contains(searchTerm))
							continue;
						
						infoBean.setOwnerName(ownername);
						infoBean.setIndividualID(instanceId);
						infoBean.setExitCode(result.getString("exitcode"));
						infoBean.setLocalPrefix(result.getString("localareacode"));
						infoBean.setNationalPrefix(result.getString("countrycode"));
						infoBean.setLineID(lineID);
						if(lineID > 0)
							infoBean.setLineName(lineName);
						list.add(infoBean);
					}
				}
			}
		}
		catch(SQLException e)
		{
			log.error("getAssignedTelephoneNumbers",e);
		}

		return list;
	}

	/**
	 * Returns the primary phone id for an accountid
	 *
	 * @param accountId
	 * @return the primary phone id for an accountid (-1 on error or when no account has been found)
	 */
	public int getPrimaryTelephoneId4accountid(int accountId) {
		// 0 is returned when the row exists but primarytelephoneid is NULL, because getInt maps
		// NULL to 0. -1 is returned when there is no row or on error.
		int primaryTelephoneid = 0;
		String sql = "SELECT primarytelephoneid FROM account where id=?;";
		try(Connection con = getConnection();
            	PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setInt(1,accountId);
			if(log.isDebugEnabled()) log.debug("KONTROLLE: Statement: " + sql + " with accountId = " + accountId);
			try(ResultSet result = stmt.executeQuery()) {
				if(result.next()){
					primaryTelephoneid = result.getInt("primarytelephoneid");
				}
				else {
					log.error("PrimaryPhoneID could not be found for accountid "+accountId);
					primaryTelephoneid = -1;
				}
			}
		} catch (SQLException e) {
			log.error("getPrimaryTelephoneId4accountid('"+accountId+"') SQL Error: ", e);
			primaryTelephoneid = -1;
		}
		return primaryTelephoneid;
	}

	public void savePrimaryTelephoneId4Account(int accountId, int primaryTelephoneId){
		try(Connection con = getConnection()) {
			try {
				con.setAutoCommit(false);
				con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

				// The event is built inside the transaction but run only after commit, so
				// listeners never see an uncommitted change. On rollback the Runnable is dropped
				// unrun.
				Runnable primaryPhoneChangedEventTrigger = savePrimaryTelephoneId4AccountImpl(accountId, primaryTelephoneId, con);

				if(log.isDebugEnabled())
					log.debug("savePrimaryTelephoneId4Account: Commiting statements.");

				con.commit();
				primaryPhoneChangedEventTrigger.run();

			} catch (SQLException e){
				log.error("savePrimaryTelephoneId4Account", e);
				try {
					log.debug("savePrimaryTelephoneId4Account: Rolling back.");
					// Undoes the account update and the archive insert together.
					con.rollback();
				} catch (SQLException e2){
					log.error("savePrimaryTelephoneId4Account", e2);
				}
			}
		} catch (SQLException e) {
			log.error(e);
		}
	}


	/**
	 * Never commits or rolls back; the caller owns the transaction on con. Returns a no-op when an
	 * argument is out of range, when the value is unchanged, or when the new id is 0. A
	 * SQLException is rethrown so the caller can roll back.
	 */
	public Runnable savePrimaryTelephoneId4AccountImpl(int accountId, int primaryTelephoneId, Connection con) throws SQLException {
		if(accountId > 0 && primaryTelephoneId >= 0 && con != null){

			String sql = "SELECT primarytelephoneid from account where id = ?";

			try(PreparedStatement stmt = con.prepareStatement(sql)) {
				int oldPrimaryPhone = 0;

				stmt.setInt(1, accountId);
				ResultSet rs = stmt.executeQuery();
				if(rs.next()){
					oldPrimaryPhone = rs.getInt(1);
				}

				// With no account row, oldPrimaryPhone stays 0, so asking for 0 on a missing
				// account is treated as already up to date and writes nothing.
				if(primaryTelephoneId == oldPrimaryPhone) {
					if(log.isDebugEnabled()) log.debug("Primary Phone already up2date accountId: " + accountId + " telephoneId: " + primaryTelephoneId);
				}
				else {
					sql = "UPDATE account SET primarytelephoneid = ? WHERE id =?;";

					try(PreparedStatement stmt2 = con.prepareStatement(sql)){
						stmt2.setInt(1, primaryTelephoneId);
						stmt2.setInt(2, accountId);
						if(log.isDebugEnabled()) log.debug("savePrimaryTelephoneId4Account: "+sql+" with (accountId, primaryTelephoneId) = ("+accountId+", "+primaryTelephoneId+")");
						stmt2.executeUpdate();
					}

					// Written on the same connection, so the archive entry commits or rolls back
					// together with the update.
					addToPrimaryTelephoneArchive(accountId, primaryTelephoneId, con);

					// the event is only sent for a real phone, to be run after the commit
					if(primaryTelephoneId > 0){
						// The phone name is looked up now and captured by the lambda, so the event
						// carries the name as it was before commit.
						String primaryTelephoneName = sipAndPhonesHandler.getPhoneName4telephoneId(primaryTelephoneId);
						return () -> primaryPhoneChangedEventTrigger.sendEvent(accountId, primaryTelephoneName);
					}
				}
			} catch (SQLException e){
				log.error("savePrimaryTelephoneId4AccountImpl", e);
				throw e;
			}
		}
		return () -> {};
	}

	/**
	 * Deletes an archive entry of a telephone of an account
	 * @param accountID
	 * @param telephoneID
	 */
	public void removeFromPrimTelephoneArchive(int accountID, int telephoneID)
	{
		String sql = "DELETE FROM primarytelephonearchive WHERE accountid=? AND telephoneID=?;";
		try(Connection con = getConnection();
            	PreparedStatement stmt = con.prepareStatement(sql)){
			stmt.setInt(1, accountID);
			stmt.setInt(2, telephoneID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.error("removeFromPrimTelephoneArchive('"+accountID+"','"+telephoneID+"') SQL Error: ", e);
		}
	}

	/**
	 * Determines the next logical primary phone for this account ID depending on the
	 * primary telephone archive, most recent login first.
	 * @param accountId
	 * @param currentPrimaryPhoneId
	 * @return the next logical primary phone's telephoneid can return a 0
	 */
	public int getNextLogicalPrimaryPhone4AccountId(int accountId, int currentPrimaryPhoneId){
		int primaryPhone = 0;

		try(Connection con = getConnection()){
			String sql = "SELECT telephoneid FROM primarytelephonearchive WHERE accountid=? ORDER BY lastlogin DESC;";

			try(PreparedStatement stmt1 = con.prepareStatement(sql)){
				stmt1.setInt(1, accountId);
				ResultSet rs = stmt1.executeQuery();
				// Walks the archive newest login first and stops at the first phone still assigned
				// to the user with a number. Stale entries on the way are deleted on a separate
				// connection. This pass does not exclude currentPrimaryPhoneId; only the fallback
				// below does.
				while(rs.next() && primaryPhone == 0 ){
					sql = "SELECT telephoneid FROM telephonenumber2telephone WHERE useraccountid=? AND groupaccountid=0 AND telephoneid=? AND telephonenumberid > 0 LIMIT 1;";

					try(PreparedStatement stmt2 = con.prepareStatement(sql)){
						stmt2.setInt(1, accountId);
						stmt2.setInt(2, rs.getInt("telephoneid"));
						ResultSet rsTemp = stmt2.executeQuery();

						if(rsTemp.next())
							primaryPhone = rsTemp.getInt("telephoneid");
						else
							removeFromPrimTelephoneArchive(accountId, rs.getInt("telephoneid"));
					}
				}
			}

			if(primaryPhone == 0){ //nothing usable in the archive, take the first other phone assigned to the user

				sql = "SELECT telephoneid FROM telephonenumber2telephone WHERE useraccountid=? AND groupaccountid=0 AND telephoneid > 0 AND telephoneid!=? AND telephonenumberid > 0 LIMIT 1;";

				try(PreparedStatement stmt3 = con.prepareStatement(sql)){
					stmt3.setInt(1, accountId);
					stmt3.setInt(2, currentPrimaryPhoneId);
					ResultSet rs = stmt3.executeQuery();
					if(rs.next()){
						primaryPhone = rs.getInt("telephoneid");
					}
				}
			}

		} catch(SQLException e) {
			log.error("getNextLogicalPrimaryPhone4AccountId('{}) SQL Error: ",accountId, e);
		}

		// 0 means no candidate was found or a SQL error occurred.
		return primaryPhone;
	}

}
