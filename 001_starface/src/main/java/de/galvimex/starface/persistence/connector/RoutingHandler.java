package de.galvimex.starface.persistence.connector;

import de.galvimex.starface.persistence.databean.config.routing.DayOfWeek;
import de.galvimex.starface.persistence.databean.config.routing.LcrRuleBean;
import de.galvimex.starface.persistence.databean.config.routing.Line;
import de.galvimex.starface.persistence.databean.config.routing.TimeFrame;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This handler encapsulates all operations which are related to the routing of the
 * StarFace.
 */
public class RoutingHandler extends DatabaseHandlerAbstract{

	/**
	 * count all rules of the given type
	 * @param ruleType
	 * @return the number of rules
	 */
	public int getRuleCount(int ruleType) {
		// count rules
		try (Connection con = getConnection()) {
			
			try(PreparedStatement stmt = con.prepareStatement("SELECT COUNT(1) FROM lcr WHERE type=?")) {
				stmt.setInt(1, ruleType);
				
				try(ResultSet set = stmt.executeQuery()) {
					if(set.next()){
						return set.getInt(1);
					}
				}
				
			}
		} catch(SQLException e) {
			// The count falls back to 0, the same value as when no rule of this type exists.
			log.error("getRuleCount", e);
		}
		return 0;
	}
	
	public List<LcrRuleBean> getAllRules(String search, int ruleType, String orderProperty, boolean asc) {
		if(search == null) search = "";
		// Builds a contains match, so "abc" becomes "%ABC%" and a null or empty term becomes "%%",
		// which matches every non-null value. lcrname is uppercased in the query, while numberarea
		// is compared as stored.
		search = "%"+search.toUpperCase()+"%";
		List<LcrRuleBean> ret = new ArrayList<>();
		
		String sql = "SELECT id, numberarea, lcrname, type, globalid FROM lcr WHERE type=? AND (upper(lcrname) LIKE ? OR numberarea LIKE ?)";
		// only plain column names may be appended to the query
		if(StringUtils.isNotBlank(orderProperty) && orderProperty.trim().matches("[A-Za-z0-9_.]+")){
			sql += " ORDER BY "+orderProperty.trim();
			if(asc){
				sql += " ASC";
			}else{
				sql += " DESC";
			}
		}
		
		try( Connection con = getConnection();
				PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, ruleType);
			ps.setString(2, search);
			ps.setString(3, search);
			
			try(ResultSet rs = ps.executeQuery()) {
				while(rs.next()) {
					LcrRuleBean b = new LcrRuleBean();
					b.setId(rs.getInt(1));
					b.setNumberBlock(rs.getString(2));
					b.setRuleName(rs.getString(3));
					b.setType(rs.getInt(4));
					b.setGlobalid(rs.getString(5));

					// Timeframes are loaded on the same connection while the outer result set is
					// still open. An SQLException here ends the loop, and the caller gets the
					// rules read so far.
					b.getTimeFrames().addAll(getTimeframesForRule(con, b.getId()));
					
					ret.add(b);
				}
			}
		} catch(SQLException e) {
			log.error("getAllRules", e);
		}

		return ret;
	}
		
	/**
	 * finds all timeframes which belong to the given rule id
	 * @param con
	 * @param id
	 * @throws SQLException
	 */
	private List<TimeFrame> getTimeframesForRule(Connection con, int id) throws SQLException{
		List<TimeFrame> ret = new ArrayList<>();
		
		String sql = "SELECT id, tfbegin, tfend FROM timeframe WHERE lcrid=?";
		
		try(PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setInt(1, id);
			try(ResultSet rs = stmt.executeQuery()) {
				while(rs.next()) {
					TimeFrame f = new TimeFrame();
					f.setId(rs.getInt(1));
					f.setTimeBegin(rs.getInt(2));
					f.setTimeEnd(rs.getInt(3));
					f.setLcrId(id);
					ret.add(f);
				}
			}
		}

		// now search week days
		sql = "SELECT dayofweek FROM dayofweek WHERE timeframeid=?";
		for(TimeFrame f : ret) {
			try(PreparedStatement stmt = con.prepareStatement(sql)) {
				stmt.setInt(1, f.getId());
				try(ResultSet rs = stmt.executeQuery()) {
					while(rs.next()) {
						// 0 maps to Sunday through 6 to Saturday, and other values are skipped.
						// saveRuleImpl writes day.ordinal(), so days read back unchanged only
						// while DayOfWeek declares SUNDAY first and SATURDAY last.
						int day = rs.getInt(1);
						switch (day) {
						case 0:
							f.getDays().add(DayOfWeek.SUNDAY);
							break;
						case 1:
							f.getDays().add(DayOfWeek.MONDAY);
							break;
						case 2:
							f.getDays().add(DayOfWeek.TUESDAY);
							break;
						case 3:
							f.getDays().add(DayOfWeek.WEDNESDAY);
							break;
						case 4:
							f.getDays().add(DayOfWeek.THURSDAY);
							break;
						case 5:
							f.getDays().add(DayOfWeek.FRIDAY);
							break;
						case 6:
							f.getDays().add(DayOfWeek.SATURDAY);
							break;

						default:
							break;
						}
					}
				}
			}
		}
		
		// search for line config
		sql = "SELECT r.id, lineconfigurationid, rang, predialextention, wirename, s.uuid FROM routingline r JOIN lineconfiguration l ON r.lineconfigurationid=l.id LEFT JOIN site AS s ON s.lineconfigid=l.id  WHERE timeframeid=?";
		for(TimeFrame f : ret){
			try(PreparedStatement stmt = con.prepareStatement(sql)) {
				stmt.setInt(1, f.getId());
				try(ResultSet rs = stmt.executeQuery()) {
					while(rs.next()) {
						Line l = new Line();
						l.setId(rs.getInt(1));
						l.setLineconfigId(rs.getInt(2));
						l.setPosition(rs.getInt(3));
						l.setPredialExtention(rs.getString(4));
						l.setLineName(rs.getString(5));
						l.setSiteUUID(rs.getString(6));
						l.setTimeFrameId(f.getId());
						
						f.getLines().add(l);
					}
				}
			}
		}
		
		
		return ret;
	}
	
	/**
	 * Insert or Update if necessary. If dropFirst is set, all rules of the given type are dropped first.
	 * 
	 * @param beans
	 * @return true if all rules are saved success. false if any exception occurs.
	 */
	public boolean saveRules(List<LcrRuleBean> beans, int ruleType, boolean dropFirst) {
		boolean saved = false;
		try (Connection con = getConnection()) {
			// Autocommit is off, so nothing becomes durable without an explicit commit. An
			// SQLException rolls back what is still uncommitted, and the method returns false.
			con.setAutoCommit(false);
			con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			
			try{
				if(dropFirst){
					dropLcrRules(ruleType, con);
				}
				
				for(LcrRuleBean bean :  beans){
					saveRuleImpl(bean, ruleType, con);
				}
				con.commit();
				
				saved = true;
				
			} catch ( SQLException e) {
				log.error("saveRule", e);
				try {
					con.rollback();
				} catch (SQLException e1) {
					log.error("saveRule() rollback failed ", e1);
				}
			}
		} catch ( SQLException e ) {
			// handle open/close resource error
			log.error(e);
			saved = false;
		}
		
		return saved;
		
	}
	
	/**
	 * Insert or update the given rule.
	 * If the rule id is -1, a new rule will be created and the generated id will be set in the given object.
	 * 
	 * @param bean
	 * @return true if the rule is saved success. false if any exception occurs.
	 */
	public boolean saveRule(LcrRuleBean bean, int ruleType) {
		boolean saved = false;
			try (Connection con = getConnection()) {
				con.setAutoCommit(false);
				con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				
				try{
					saveRuleImpl(bean, ruleType, con);
						
					con.commit();
					
					saved = true;
					
				} catch ( Exception e) {
					// Any Exception leads here, not only SQLException, so a runtime failure also
					// leaves saved false.
					rollback(con, e);
				}
			} catch ( SQLException e ) {
				// handle open/close resource error
				log.error(e);
				saved = false;
			}
		
		return saved;
		
	}
	
	/**
	 * An id above -1 updates only the name and number block, so type and globalid stay as stored.
	 * Any other id inserts a row with ruleType and writes the new id back into the bean.
	 */
	private void saveRuleImpl(LcrRuleBean bean, int ruleType, Connection con) throws SQLException{
		// nun den rule eintrag erstellen
		if(bean.getId() > -1){
			// update rule
			String sql1 = "UPDATE lcr SET lcrname=?, numberarea=? WHERE id=?";
			try (PreparedStatement s = con.prepareStatement(sql1)) {
				s.setString(1, bean.getRuleName());
				s.setString(2, bean.getNumberBlock());
				s.setInt(3, bean.getId());
				s.executeUpdate();
			}
			
		}else{
			// insert new rule
			String sql = "INSERT INTO lcr (lcrname, numberarea,type,globalid) VALUES(?,?,?,?)";
			try (PreparedStatement s = con.prepareStatement(sql)) {

				s.setString(1, bean.getRuleName());
				s.setString(2, bean.getNumberBlock());
				s.setInt(3, ruleType);
				s.setString(4, bean.getGlobalid());
				s.executeUpdate();
			}
			
			// get the id back
			try (PreparedStatement stmt = con.prepareStatement("SELECT currval('lcr_seq')")) {
				try (ResultSet rs = stmt.executeQuery()) {
					
					if (rs.next()) {
						bean.setId(rs.getInt(1));
					}
					else {
						throw new SQLException("empty value from sequence");
					}
				}
			}
			
			
		}
		
		// delete all timeframes for the lcr
		String sql = "DELETE FROM timeframe WHERE lcrid=?";
		try (PreparedStatement s = con.prepareStatement(sql)) {

			s.setInt(1, bean.getId());
			s.executeUpdate();
		}
		
		String insertIntoTimeframe = "INSERT INTO timeframe (lcrid, tfbegin, tfend) VALUES(?,?,?)";
		String insertIntoDayofweek = "INSERT INTO dayofweek (timeframeid, dayofweek) VALUES(?,?)";
		String insertIntoRoutingline = "INSERT INTO routingline (lineconfigurationid,timeframeid,rang,predialextention)  VALUES(?,?,?,?)";
		
		try (PreparedStatement psInsertTimeframe = con.prepareStatement(insertIntoTimeframe);
				PreparedStatement psInsertDayofweek = con.prepareStatement(insertIntoDayofweek);
				PreparedStatement psInsertRoutingline = con.prepareStatement(insertIntoRoutingline)) {
			
			for(TimeFrame timeframe : bean.getTimeFrames()) {
				
				// insert all timeframe
				psInsertTimeframe.setInt(1, bean.getId());
				psInsertTimeframe.setInt(2, timeframe.getTimeBegin());
				psInsertTimeframe.setInt(3, timeframe.getTimeEnd());
				psInsertTimeframe.executeUpdate();
				
				// after inserting the timeframe, get the generated id back
				try (PreparedStatement stmt = con.prepareStatement("SELECT currval('timeframe_id_seq')")) {
					try (ResultSet rs = stmt.executeQuery()) {
						if (rs.next()) {
							timeframe.setId(rs.getInt(1));
						}
						else {
							throw new SQLException("empty value from sequence");
						}
					}
				}
				
				
				// insert all days for timeframe
				for(DayOfWeek day : timeframe.getDays()) {
					psInsertDayofweek.setInt(1, timeframe.getId());
					psInsertDayofweek.setInt(2, day.ordinal());
					psInsertDayofweek.executeUpdate();
				}
				// insert all lines for timeframe
				for(Line line : timeframe.getLines()) {
					
					psInsertRoutingline.setInt(1, line.getLineconfigId());
					psInsertRoutingline.setInt(2, timeframe.getId());
					psInsertRoutingline.setInt(3, line.getPosition());
					psInsertRoutingline.setString(4, line.getPredialExtention());
					psInsertRoutingline.executeUpdate();
				}
			}
		}
	}
	
	
	/**
	 * Remove the lcr rule and all depandencies
	 * @param id
	 */
	public boolean deleteLcrRule(int id) {
		boolean success = false;
		String sql = "DELETE FROM lcr WHERE id=?";
		
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setInt(1, id);
			
			// The result is true only if a row was deleted. An unknown id gives false, and so does
			// an SQLException.
			int i = stmt.executeUpdate();
			if(i > 0){
				success = true;
			}
		} catch (SQLException e) {
			log.error("deleteLcrRule", e);
		}
		return success;
	}
	
	/**
	 * drop all rules of the given type
	 * @param ruleType
	 * @param con
	 * @throws SQLException
	 */
	private void dropLcrRules(int ruleType, Connection con) throws SQLException{
		String sql = "DELETE FROM lcr WHERE type=?";
		
		// This runs on the caller's connection and is rolled back together with that transaction.
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setInt(1, ruleType);
			
			stmt.executeUpdate();
		}
	}
}
