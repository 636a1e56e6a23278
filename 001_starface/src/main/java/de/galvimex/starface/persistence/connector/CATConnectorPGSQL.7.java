package de.galvimex.starface.persistence.connector;
import de.starface.core.component.annotation.ComponentField;
import de.starface.domainobjects.enums.ForwardType;
import de.starface.domainobjects.mutables.CallForwardBean;
import de.starface.middleware.callforward.CallForwardMiddleware;
import de.galvimex.starface.module.core.model.entryPoint.AGIServiceEntryPoint;
import de.galvimex.starface.persistence.databean.core.InstanceNumberBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.galvimex.starface.persistence.databean.core.ServiceEntryPoint;
import de.galvimex.starface.persistence.databean.selectfilter.SelectFilter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CATConnectorPGSQL extends DatabaseHandlerAbstract
{
    @ComponentField
    GroupHandler groupHandler;
    
    @ComponentField
    WireSettingsHandler wireSettingsHandler;         
    
    @ComponentField
    CallForwardMiddleware callforwardMiddleware;

    public static enum TelephoneNumberType {
        INVALID(0),
        INTERNAL(1),
        EXTERNAL(2),
        RESERVED(3),
        NT(4),
        DISPLAY(5),
        FXO(6);

        private int dbId;

        TelephoneNumberType(int dbId) {
            this.dbId = dbId;
        }

        public int getDbId() {
            return dbId;
        }
        
        public static TelephoneNumberType getByDbId(int dbId) {
            for(TelephoneNumberType type : values()) {
                if(type.getDbId() == dbId) {
                    return type;
                }
            }
            throw new IllegalArgumentException("There is no TelephoneNumberType with dbId=" + dbId);
        }
    }

    
    /**
     * Brings the account's stored numbers in line with the given collection. Stored ids that are
     * missing from it are deleted, unknown ids are added, and for ids in both only a changed
     * stdRule is written. The other field changes are just logged.
     */
    private void savePhoneNumbersImpl(Collection<PhoneNumberBean> numbers, int accountId, Connection con) throws SQLException {
        boolean accountIsGroup = groupHandler.isGroupAccountId(accountId, con);
        
        // The stored numbers must be read before anything is written, because the diff below is
        // computed against this snapshot.
        Collection<PhoneNumberBean> existingNumbers = getNumberList4AccountId(accountId, null, accountIsGroup, false, con);

        Map<Integer, PhoneNumberBean> numbersMap = new HashMap<Integer, PhoneNumberBean>(numbers.size());
        for(PhoneNumberBean phoneNumberBean : numbers) {
            // On duplicate ids the later bean replaces the earlier one in the map, so the last
            // occurrence in the iteration wins.
            PhoneNumberBean previous = numbersMap.put(phoneNumberBean.getId(), phoneNumberBean);
            if(null != previous) {
                String warning = "The phoneNumber with id " + previous.getId() + " for accountid " + accountId + " has been requested to be saved multiple times (previous will be skipped)";
                if(!previous.equals(phoneNumberBean)) {
                    warning += ", and all the worse the phoneNumbers with the same id did not provied the same information!";
                }
                log.warn(warning);
            }
        }

        List<Integer> deletedIds =new LinkedList<Integer>();
        List<PhoneNumberBean> stdRuleUpdatedList =  new LinkedList<PhoneNumberBean>();
        // Starts as a copy of all given numbers; every stored id is removed from it in the loop,
        // so what is left at the end are the new ids.
        Map<Integer, PhoneNumberBean> addedMap = new HashMap<Integer, PhoneNumberBean>(numbersMap);
        for(PhoneNumberBean existingPhoneNumber : existingNumbers) {
            Integer existingPhoneNumberId = existingPhoneNumber.getId();
            PhoneNumberBean correspondingGivenPhoneNumber = numbersMap.get(existingPhoneNumberId);
            addedMap.remove(existingPhoneNumberId);
            if(null == correspondingGivenPhoneNumber) {
                deletedIds.add(existingPhoneNumberId);
            } else {
                // an existingPhoneNumber is given and might need to be updated
                if(!(correspondingGivenPhoneNumber.equals(existingPhoneNumber))) {
                    // only update, if there is an actual change
                    if(correspondingGivenPhoneNumber.getStdRule() != null && !correspondingGivenPhoneNumber.getStdRule().equals(existingPhoneNumber.getStdRule())) {
                        stdRuleUpdatedList.add(correspondingGivenPhoneNumber);
                    }
                    logWarningIfOtherFieldsThanStdRuleHaveChanged(accountId, existingPhoneNumber, correspondingGivenPhoneNumber);
                }
            }
        }
        
        // Runs in the order update, delete, add, all on the caller's connection, so the caller
        // decides about commit or rollback.
        updateNumbersStdRuleForAccount(stdRuleUpdatedList, con);
        deleteNumbersForAccount(deletedIds, accountId, accountIsGroup, con);
        addNumbersForAccount(addedMap.values(), accountId, accountIsGroup, con);                
    }

    /**
     * Runs in its own READ_COMMITTED transaction. Returns true only after a commit; any
     * SQLException is logged, rolled back where possible, and reported as false.
     */
    public boolean addNumbersForAccount(Collection<PhoneNumberBean> added, int accountId, boolean accountIsGroup) {
        try {
            try(Connection con = getConnection()) {
                try {
                    con.setAutoCommit(false);
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                    addNumbersForAccount(added, accountId, accountIsGroup, con);
                    con.commit();
                    return true;
                } catch (SQLException e) {
                    log.error("addNumbersForAccount, sql-error-code " + e.getErrorCode(), e);
                    try {
                        log.debug("addNumbersForAccount: Rolling back.");
                        con.rollback();
                    } catch (SQLException e2) {
                        log.error("addNumbersForAccount", e);
                    }
                }   
            }
        } catch (SQLException e) {
            log.error(e);
        }      
        return false;
    }

    private void addNumbersForAccount(Collection<PhoneNumberBean> added, int accountId, boolean accountIsGroup, Connection con)
            throws SQLException {
        
        // Exactly one of the two ids is non-zero. A group account fills groupaccountid and a user
        // account fills useraccountid, which is what the assert in
        // createInitialForwardsForNewNumbers expects.
        int groupaccountId = accountIsGroup ? accountId : 0;
        int useraccountId = accountIsGroup ? 0 : accountId;
        for(PhoneNumberBean phoneNumber : added) {
            int phoneNumberId = phoneNumber.getId();
            // Telephone id 0 creates the number's mapping to the account without a telephone.
            createTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, 0, phoneNumberId, con);
        }
        saveTelephonenumber2ServiceMapping(added, con);
        createInitialForwardsForNewNumbers(groupaccountId, useraccountId, added);
    }

    /**
     * Adds only the ALWAYS, BUSY and TIMEOUT forwards that the number does not have yet, so
     * calling this again for the same number does not duplicate them.
     */
    private void createInitialForwardsForNewNumbers(int groupaccountId, int useraccountId,
            Collection<PhoneNumberBean> added) throws SQLException {
        assert (groupaccountId > 0 || useraccountId > 0);
        for(PhoneNumberBean number : added) {
            int phoneNumberId = number.getId();
            List<CallForwardBean> forwards = callforwardMiddleware.getCallForwardsForTelephoneNumberId(phoneNumberId);
            Optional<CallForwardBean> alwaysO = forwards.stream().filter(fwd->fwd.getForwardtype() == ForwardType.ALWAYS).findFirst();
            Optional<CallForwardBean> busyO = forwards.stream().filter(fwd->fwd.getForwardtype() == ForwardType.BUSY).findFirst();
            Optional<CallForwardBean> timeoutO = forwards.stream().filter(fwd->fwd.getForwardtype() == ForwardType.TIMEOUT).findFirst();
            // The list returned by the middleware is emptied and reused for the new forwards, so
            // it must be modifiable.
            forwards.clear();
            
            if(!alwaysO.isPresent()) {
                // The flag is true when the number belongs to a user account and false for a group
                // account.
                forwards.add(callforwardMiddleware.makeForward(phoneNumberId,ForwardType.ALWAYS,useraccountId>0));                
            }
            
            if(!busyO.isPresent()) {
                forwards.add(callforwardMiddleware.makeForward(phoneNumberId,ForwardType.BUSY,useraccountId>0));                
            }
            
            if(!timeoutO.isPresent()) {
                forwards.add(callforwardMiddleware.makeForward(phoneNumberId,ForwardType.TIMEOUT,useraccountId>0));                
            }
     
            // If all three forward types already exist, nothing is saved.
            if(!forwards.isEmpty()) {
                callforwardMiddleware.saveCallForwards(forwards);
            }      
        }
    }


    /**
     * userId is always treated as a user account, never as a group. Returns false if the delete or
     * the commit fails.
     */
    public boolean deletePhonenumbersForUser(Collection<Integer> numbersToDelete, int userId) {
        try {
            try(Connection con = getConnection()) {
                try {
                    con.setAutoCommit(false);
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                    deleteNumbersForAccount(numbersToDelete,userId, false, con);
                    con.commit();  
                } catch (SQLException e) {
                    log.error("deletePhonenumbersForUser", e);
                    try {
                        log.debug("deletePhonenumbersForUser: Rolling back.");
                        con.rollback();
                    } catch (SQLException e2) {
                        log.error("deletePhonenumbersForUser", e);
                    }
                    return false;
                }               
            }
        } catch (SQLException e) {
            log.error(e);
            return false;
        }
        return true;
    }

    /**
     * Call forwards for all given ids are collected and deleted first. After that, each number's
     * service mapping is removed and its telephone mappings are reset.
     */
    private void deleteNumbersForAccount(Collection<Integer> deletedIds, int accountId, boolean accountIsGroup, Connection con)
            throws SQLException {
        try(PreparedStatement deleteServiceStatement = con.prepareStatement("DELETE FROM telephonenumber2service WHERE telephonenumberid=?")) {
            int groupaccountId = accountIsGroup ? accountId : 0;
            int useraccountId = accountIsGroup ? 0 : accountId;
            List<CallForwardBean> forwards = new ArrayList<CallForwardBean>();
            for(Integer deletedPhoneNumberId : deletedIds) {
                forwards.addAll(callforwardMiddleware.getCallForwardsForTelephoneNumberId(deletedPhoneNumberId));
            }
            
            callforwardMiddleware.deleteCallForwards(forwards);
            
           for(Integer deletedPhoneNumberId : deletedIds) {
                deleteServiceStatement.setInt(1, deletedPhoneNumberId);
                deleteServiceStatement.executeUpdate();
                resetTelephonenumber2TelephoneMapping(groupaccountId, useraccountId, deletedPhoneNumberId, con);             
            }

        }
    }

    /**
     * The telephones linked to the number are read before its mappings are removed; otherwise they
     * could not be found again.
     */
    private void resetTelephonenumber2TelephoneMapping(int groupaccountId, int useraccountId, Integer deletedPhoneNumberId,
            Connection con) throws SQLException {
        
        String sql = "SELECT telephoneid FROM telephonenumber2telephone WHERE groupaccountid = ? AND useraccountid = ? AND telephonenumberid = ?";
        Set<Integer> prevPhoneIds;
        try(PreparedStatement s = con.prepareStatement(sql)) {
            if (log.isDebugEnabled()) log.debug("savePhoneNumbersImpl:" + sql);
            s.setInt(1, groupaccountId);
            s.setInt(2, useraccountId);
            s.setInt(3, deletedPhoneNumberId);
            
            try(ResultSet r = s.executeQuery()) {
                prevPhoneIds = new HashSet<Integer>();
                while (r.next()) {
                    int prevPhoneId = r.getInt("telephoneid");
                    // Rows with telephoneid 0 or lower are number-only mappings and are not
                    // collected.
                    if(prevPhoneId > 0) {
                        prevPhoneIds.add(r.getInt("telephoneid"));
                    }
                }
            }
        }
        
        // Removes the number's rows for this account.
        removeTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, Integer.MIN_VALUE, deletedPhoneNumberId, con);
        for(Integer phoneId : prevPhoneIds) {
            // A telephone that was linked through the removed number gets a row with number id 0
            // back if the existence check finds none. This keeps the telephone mapped to the
            // account.
            if(!existsTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, phoneId, Integer.MIN_VALUE, con)) {
                createTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, phoneId, 0, con);       
            }
        }
        
    }

    private void updateNumbersStdRuleForAccount(Collection<PhoneNumberBean> updated, Connection con) throws SQLException {
        saveTelephonenumber2ServiceMapping(updated, con);
    }

    private void logWarningIfOtherFieldsThanStdRuleHaveChanged(int accountId, PhoneNumberBean orig, PhoneNumberBean updated) {
        List<String> warnings = new LinkedList<String>();
        if(orig.getGroupAccountId() != updated.getGroupAccountId()) warnings.add("but GroupAccountId has also changed from " + orig.getGroupAccountId() + " to " + updated.getGroupAccountId());
        if(!StringUtils.equals(orig.getName(), updated.getName())) warnings.add("but Name has also changed from " + orig.getName() + " to " + updated.getName());
        if(orig.getNumberblockid() != updated.getNumberblockid()) warnings.add("but Numberblockid has also changed from " + orig.getNumberblockid() + " to " + updated.getNumberblockid());
        if(!StringUtils.equals(orig.getPhoneNumber(), updated.getPhoneNumber())) warnings.add("but PhoneNumber has also changed from " + orig.getPhoneNumber() + " to " + updated.getPhoneNumber());
        if(orig.getType() != updated.getType()) warnings.add("but Type has also changed from " + orig.getType() + " to " + updated.getType());
        if(orig.isActive() != updated.isActive()) warnings.add("but Active has also changed from " + orig.isActive() + " to " + updated.isActive());
        if(orig.isGenerated() != updated.isGenerated()) warnings.add("but Generated has also changed from " + orig.isGenerated() + " to " + updated.isGenerated());
        if(!warnings.isEmpty()) {
            String newline = System.getProperty("line.separator");
            StringBuilder sb = new StringBuilder("savePhoneNumbersImpl:\n Updating a PhoneNumber only considers StdRule ");
            sb.append(newline);
            for(String warning : warnings) {
                sb.append("\t");
                sb.append(warning);
                sb.append(newline);
            }
            sb.append(" for PhoneNumber with Id ").append(orig.getId()).append(" of accountid ").append(accountId);
            log.warn(sb.toString());
        }
    }

    /**
     * Replaces the service mapping of each bean, so a number keeps at most one row written here.
     * Beans with a negative id are skipped; id 0 is not.
     */
    private void saveTelephonenumber2ServiceMapping(Collection<PhoneNumberBean> beans, Connection con) throws SQLException {
        try (
                PreparedStatement delete = con.prepareStatement("DELETE FROM telephonenumber2service WHERE telephonenumberid=?");
                PreparedStatement insert = con.prepareStatement("INSERT INTO telephonenumber2service (telephonenumberid, serviceid) VALUES(?,(SELECT id FROM service WHERE service.name=? LIMIT 1))");
                PreparedStatement insert2 = con.prepareStatement("INSERT INTO telephonenumber2service (telephonenumberid, serviceid) VALUES(?,?)");
                ) {

           for (PhoneNumberBean bean : beans) {
               if (bean.getId() < 0)
                   continue;

                delete.setInt(1, bean.getId());
                delete.executeUpdate();

                // With a null stdRule the delete above leaves the number without a service.
                if (bean.getStdRule() != null) {
                    // A positive service id is stored directly. Otherwise the service is looked up
                    // by name; if no service has that name, the subselect yields NULL as
                    // serviceid.
                    if(bean.getStdRule().getServiceId() > 0) {
                        insert2.setInt(1, bean.getId());
                        insert2.setInt(2, bean.getStdRule().getServiceId());
                        insert2.executeUpdate();
                    } else {
                        insert.setInt(1, bean.getId());
                        insert.setString(2, bean.getStdRule().getServiceName());
                        insert.executeUpdate();
                    }
                }
           }
        }
    }

    /**
     * Failures are only logged and rolled back; the caller gets no result.
     */
    public void saveInitialServiceForTelephonenumber(PhoneNumberBeanLite phoneNumberBean) {
        try {
            try(Connection con = getConnection()) {
                try {
                    con.setAutoCommit(false);
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                    saveInitialServiceForTelephonenumberImpl(phoneNumberBean, con);
                    con.commit();
                } catch (SQLException e) {
                    log.error("saveTelephonenumber2ServiceName", e);
                    try {
                        log.debug("saveTelephonenumber2ServiceName: Rolling back.");
                        con.rollback();
                    } catch (SQLException e2) {
                        log.error("saveTelephonenumber2ServiceName", e);
                    }
                }             
            }   
        } catch (SQLException e) {
            log.error(e);
         }
    }

    /**
     * Works on the caller's connection and does not commit. A negative id returns before any
     * statement runs. Otherwise the number's mapping is replaced by service id 1.
     */
    static void saveInitialServiceForTelephonenumberImpl(PhoneNumberBeanLite phoneNumberBean, Connection con)
            throws SQLException {
        try (PreparedStatement delete = con.prepareStatement("DELETE FROM telephonenumber2service WHERE telephonenumberid=?")) {
            try (PreparedStatement insert = con.prepareStatement("INSERT INTO telephonenumber2service (telephonenumberid, serviceid) VALUES(?,?)")) {
                if (phoneNumberBean.getId() < 0)
                    return;
                delete.setInt(1, phoneNumberBean.getId());
                delete.executeUpdate();
                insert.setInt(1, phoneNumberBean.getId());
                insert.setInt(2, 1);
                insert.executeUpdate();
            }
        }
    }

    /**
     * LIKE only narrows the rows down, and '%' or '_' in instanceId act as wildcards there. The
     * contains check below then needs the literal "instanceId:entryPointId" in the name, for
     * example "inst7:12".
     */
    public List<ServiceEntryPoint> retrieveServices(String instanceId, List<AGIServiceEntryPoint> existing) {
        final String sql = "SELECT id, name FROM service WHERE name LIKE ?";
        List<ServiceEntryPoint> services = new ArrayList<ServiceEntryPoint>();      
        try (Connection con = getConnection();              
                PreparedStatement stmt = con.prepareStatement(sql)) {         
            stmt.setString(1, "%" + instanceId + "%");         
            try (ResultSet rs = stmt.executeQuery()) {             
                while (rs.next()) {              
                    // One service row can produce one entry for each entry point whose id matches.
                    for (AGIServiceEntryPoint e : existing) {                  
                        ServiceEntryPoint s = new ServiceEntryPoint();            
                        if (StringUtils.contains(rs.getString(2), instanceId + ":" + e.getId())) {                  
                            s.setId(rs.getInt(1));                 
                            s.setName(e.getName());   
                            s.setFunctionName(e.getFunctionReference().getTargetName());           
                            s.setEntryPointId(e.getId());             
                            services.add(s);                   
                        }                  
                    }             
                }         
            }      
        } catch (SQLException e) {    
            log.warn(e);            
        }      
        return services; 
    }

    public List<InstanceNumberBean> getInstanceAGIServices(String instanceId) {
        // The LIKE condition on s.name drops rows without a service, so the join to service works
        // like an inner join.
        String sql = "SELECT t2s.telephonenumberid, s.name AS servicename, tn.extention, nb.exitcode, nb.countrycode, nb.localareacode, tn.telephonenumbertypeid, tn.name AS numbername, s.id "+
                     "FROM telephonenumber2service AS t2s "+
                     "LEFT JOIN service AS s ON s.id = t2s.serviceid "+
                     "LEFT JOIN telephonenumber AS tn ON tn.id = t2s.telephonenumberid "+
                     "LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id "+
                     "WHERE s.name LIKE ?";
        
        ArrayList<InstanceNumberBean> numbers = new ArrayList<>();
        try (Connection con = getConnection();              
            PreparedStatement pstmt = con.prepareStatement(sql)) {

           pstmt.setString(1, "%" + instanceId + "%");
           try (ResultSet rs = pstmt.executeQuery()) {
               while(rs.next()) {
                   InstanceNumberBean number = new InstanceNumberBean();
                   number.setId(rs.getInt("telephonenumberid"));
                   // A name such as "inst7:12" gives instance "inst7" and entry point "12". A name
                   // without ':' leaves both unset.
                   String[] parts = rs.getString("servicename").split(":");
                   if(parts.length > 1) {
                    number.setInstanceId(parts[0]);
                    number.setEntrypointId(parts[1]);
                   }
                   number.setPhoneNumber(rs.getString("extention"));
                   number.setExitCode(rs.getString("exitcode"));
                   number.setNationalPrefix(rs.getString("countrycode"));
                   number.setLocalPrefix(rs.getString("localareacode"));
                   // getInt returns 0 for SQL NULL, which maps to INVALID. An id outside 0..6
                   // throws IllegalArgumentException, which the SQLException handler below does
                   // not catch.
                   number.setType(TelephoneNumberType.getByDbId(rs.getInt("telephonenumbertypeid")));
                   number.setName(rs.getString("numbername"));
                   number.setServiceid(rs.getInt("id"));
                   
                   wireSettingsHandler.setDefaultNationalAndLocalPrefixIfUnset(number);
                   
                   numbers.add(number);
               }
           }
        } catch (SQLException e) {    
            log.warn(e);            
        }
        return numbers;
    }

    /**
     * Replaces every mapping of serviceID with the given numbers. An empty list only deletes; null
     * does nothing.
     */
    public void saveInstanceAGIServices(List<InstanceNumberBean> numbers, int serviceID) {
        if(numbers != null && numbers.size() >= 0) {
            String sql = "DELETE FROM telephonenumber2service WHERE serviceid = ?";
            try(Connection con = getConnection()) {
                // The delete and the inserts are committed together. Any exception, not only
                // SQLException, leads to a rollback.
                con.setAutoCommit(false);
                try(PreparedStatement pstmt = con.prepareStatement(sql)) {
                    pstmt.setInt(1, serviceID);
                    pstmt.executeUpdate();
                    for(InstanceNumberBean n : numbers) {
                        // Beans with id 0 or lower are not inserted, but the delete above has
                        // already removed their old rows.
                        if(n.getId() > 0) {
                            sql = "INSERT INTO telephonenumber2service (telephonenumberid, serviceid) VALUES (?,?)";
                            try(PreparedStatement ps = con.prepareStatement(sql)) {
                                ps.setInt(1, n.getId());
                                // The service id is taken from each bean, not from the serviceID
                                // parameter.
                                ps.setInt(2, n.getServiceid());
                                ps.executeUpdate();
                            }
                        }
                    }
                    con.commit();
                }catch(Exception e) {
                    rollback(con, e);
                }
            }catch(SQLException e) {
                log.error(e);
            }
        }
    }
        
    /**
     * The placeholders are appended conditionally, so the setter calls below must follow the same
     * conditions and order.
     */
    private SelectFilter updateSelectFilter(SelectFilter selectFilter) {

        String sql = "UPDATE selectfilter set ";
        
        sql += " accountid= ?";
        sql += ", selectmacroid= ?";
        sql += ", name= ?";
        // A null resourceKey leaves the stored column unchanged.
        if (selectFilter.getResourceKey() != null)
            sql += ", resourcekey = ?";
        sql += ", tableid = ?";
        // A filterKey of -1 leaves the stored column unchanged.
        if (selectFilter.getFilterKey() != -1)
            sql += ", filterkey = ?";
        // Matching on accountid as well updates the row only if it already belongs to the filter's
        // account.
        sql += " WHERE id = ? and accountid= ?";      
        if (log.isDebugEnabled())
            log.debug("KONTROLLE: SQL = " + sql);
        int parameterIndex = 1;
        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(parameterIndex++, selectFilter.getAccountId());
            stmt.setInt(parameterIndex++, selectFilter.getSelectMacroId());
            stmt.setString(parameterIndex++, selectFilter.getName());
            if (selectFilter.getResourceKey() != null)
                stmt.setString(parameterIndex++, selectFilter.getResourceKey());
            stmt.setInt(parameterIndex++, selectFilter.getTableId());
            if (selectFilter.getFilterKey() != -1)
                stmt.setInt(parameterIndex++, selectFilter.getFilterKey());
            stmt.setInt(parameterIndex++, selectFilter.getId());
            stmt.setInt(parameterIndex, selectFilter.getAccountId());
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.error("updateSelectFilter", e);
        }

        // Runs even after a failed update. The filter returned is read back from the database, not
        // the object passed in.
        saveSelectFilterSQL4SelectFilterId(selectFilter.getId());
        return getSelectFilter4Id(selectFilter.getId());
    }
    
}
