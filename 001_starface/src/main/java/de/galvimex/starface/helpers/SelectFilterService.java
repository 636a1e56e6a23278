package de.galvimex.starface.helpers;

import de.galvimex.starface.CATManager;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;
import de.galvimex.starface.persistence.databean.selectfilter.SelectCondition;
import de.galvimex.starface.persistence.databean.selectfilter.SelectFilter;
import de.galvimex.starface.persistence.databean.selectfilter.SelectMacro;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.EnumUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns a stored select filter into the SQL condition that the list queries append with AND.
 * The filter's macro tree is resolved recursively: a macro with a condition gives
 * "(field operator 'value')", a macro with two sub-macros joins their SQL with its operator
 * (e.g. AND, OR), a macro with one sub-macro passes its SQL on, and a macro without either gives
 * the fixed fragment of {@link SelectFilter.FilterSql} named like the macro.
 */
public class SelectFilterService {

	private static final Logger log = LogManager.getLogger(SelectFilterService.class);

	private final CATConnectorPGSQL connector = CATManager.getInstance().getCatConnectorPGSQL();

	/**
	 * @return the SQL condition of the filter; "true" if the filter restricts nothing
	 */
	public String generateSql4SelectFilterId(int selectFilterId) {
		SelectFilter filter = connector.getSelectFilter4Id(selectFilterId);
		String sql = null;
		if (filter.getSelectMacroId() > 0) {
			try (Connection con = connector.getConnection()) {
				sql = macroSql(filter.getSelectMacroId(), con);
			} catch (SQLException e) {
				log.error("generateSql4SelectFilterId " + selectFilterId, e);
				sql = "false";
			}
		}
		return sql != null ? sql : "true";
	}

	private String macroSql(int macroId, Connection con) throws SQLException {
		SelectMacro macro = connector.getSelectMacro4Id(macroId);
		if (macro.getSelectConditionId() > 0) {
			return conditionSql(connector.getSelectCondition4Id(macro.getSelectConditionId()), con);
		}
		String sql1 = macro.getSelectMacroId1() > 0 ? macroSql(macro.getSelectMacroId1(), con) : null;
		String sql2 = macro.getSelectMacroId2() > 0 ? macroSql(macro.getSelectMacroId2(), con) : null;
		if (sql1 != null && sql2 != null) {
			return "(" + sql1 + " " + readValue("SELECT value FROM selectoperator WHERE id = ?", macro.getSelectOperatorId(), con) + " " + sql2 + ")";
		}
		if (sql1 != null || sql2 != null) {
			return sql1 != null ? sql1 : sql2;
		}
		SelectFilter.FilterSql fixed = EnumUtils.getEnum(SelectFilter.FilterSql.class, macro.getName());
		return fixed != null ? fixed.getSql() : null;
	}

	private String conditionSql(SelectCondition condition, Connection con) throws SQLException {
		String field = readValue("SELECT name FROM selectfield WHERE id = ?", condition.getSelectFieldId(), con);
		String operator = readValue("SELECT value FROM selectoperator WHERE id = ?", condition.getSelectOperatorId(), con);
		String value = condition.getValue() == null ? "" : condition.getValue().replace("'", "''");
		return "(" + field + " " + operator + " '" + value + "')";
	}

	private static String readValue(String sql, int id, Connection con) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new SQLException("No row for id " + id + ": " + sql);
				}
				return rs.getString(1);
			}
		}
	}
}
