package de.galvimex.starface.module.core.runtime.persistence;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Values live in TABLE_DATA and keys in TABLE_KEY (per scope), linked through KEY2DATA. Data and
 * keys left without a link are removed by deleteOrphanRows.
 */
abstract class JdbcPersister implements IPersister
{
	/**
	 * Establishes Connection to the DB
	 * @return
	 * @throws SQLException
	 */
	protected abstract Connection getConnection() throws SQLException;

	/**
	 * Ends a change that failed before its commit: Derby does not close a connection whose transaction
	 * is still open, so its locks would stay and the next writer would wait for them until its lock timeout.
	 */
	private interface Rollback extends AutoCloseable
	{
		void close() throws SQLException;

		static Rollback of(Connection con)
		{
			return () -> { if(!con.getAutoCommit()) con.rollback(); };
		}
	}

	public void addValue(String scope, Collection<String> keys, Object obj) throws PersistenceException
	{
		// Null or empty keys, or a non-serializable object, store nothing and raise no error.
		if(keys == null || keys.isEmpty() || !(obj instanceof Serializable))
		{
			return;
		}

		// Trimmed, with null becoming "", so " a" and "a" are the same scope.
		scope = StringUtils.trimToEmpty(scope);

		try(Connection con = getConnection(); Rollback rollback = Rollback.of(con))
		{
			//Everything or Nothing
			con.setAutoCommit(false);

			//First write data
			int dataId = writeData(con, obj);

			for(String key : keys)
			{
				// A single data row is linked to every key, so deleting it through one key removes
				// it for all of them.
				addValue(scope, key, dataId, con);
			}

			con.commit();
		}
		catch(Exception e)
		{
			throw new PersistenceException("", e);
		}
	}

	public int deleteValues(String scope, String keyExpression, int startIndex, int endIndex) throws PersistenceException
	{
		// Negative startIndex means 0 and negative endIndex means no upper limit. endIndex is
		// exclusive, e.g. 1 and 3 delete results 1 and 2.
		if(startIndex < 0)
		{
			startIndex = 0;
		}

		if(endIndex < 0)
		{
			endIndex = Integer.MAX_VALUE;
		}

		if(startIndex > endIndex)
		{
			return 0;
		}

		int deletedRows = 0;

		keyExpression = simpleWherePatternToSQL(keyExpression);

		/*
		 * Delete values by deleting the data row.
		 */
		try(Connection con = getConnection(); Rollback rollback = Rollback.of(con); PreparedStatement deleteStmt = con.prepareStatement("DELETE FROM PERSISTER.TABLE_DATA WHERE id=?"))
		{
			// Indices count joined rows, one per key-data link. There is no ORDER BY, so the order
			// is what the database returns.
			List<Result> results = getValues(scope, keyExpression, con);

			// Returns before the transaction starts, so nothing changes.
			if(results.size() <= startIndex)
			{
				return 0;
			}

			//Everything or Nothing
			con.setAutoCommit(false);

			for(int index = startIndex; index < endIndex && index < results.size(); index++)
			{
				deleteStmt.setInt(1, results.get(index).id());
				deleteStmt.executeUpdate();
				// Counts delete statements issued, not rows the database reports.
				deletedRows++;
			}

			// Also removes keys left without any data.
			deleteOrphanRows(con);

			con.commit();
		}
		catch(SQLException e)
		{
			throw new PersistenceException("", e);
		}
		return deletedRows;
	}

	public Map<String, List<Object>> getKeyValueMap(String scope, String keyExpression) throws PersistenceException
	{
		Map<String, List<Object>> ret = new HashMap<>();

		keyExpression = simpleWherePatternToSQL(keyExpression);

		try(Connection con = getConnection())
		{
			List<Result> results = getValues(scope, keyExpression, con);

			for(Result result : results)
			{
				String key = result.key();
				List<Object> values = ret.get(key);
				if(values == null)
				{
					values = new ArrayList<Object>();
					ret.put(key, values);
				}

				// Null values are skipped, but their key still gets an entry, possibly with an
				// empty list.
				if(null != result.value())
				{
					values.add(result.value());
				}
			}

		}
		catch(SQLException e)
		{
			throw new PersistenceException("", e);
		}
		return ret;
	}

	public Object getValue(String scope, String keyExpression) throws PersistenceException
	{
		keyExpression = simpleWherePatternToSQL(keyExpression);

		try(Connection con = getConnection())
		{
			List<Result> results = getValues(scope, keyExpression, con);

			if(!results.isEmpty())
			{
				// First row in database return order; null when nothing matches.
				return results.get(0).value();
			}
			else
				return null;
		}
		catch(SQLException e)
		{
			throw new PersistenceException("", e);
		}
	}

	public List<Object> getValues(String scope, String keyExpression) throws PersistenceException
	{
		keyExpression = simpleWherePatternToSQL(keyExpression);

		ArrayList<Object> ret = new ArrayList<>();

		try(Connection con = getConnection())
		{
			List<Result> results = getValues(scope, keyExpression, con);
			// Unlike getKeyValueMap, null values are kept here.
			results.forEach(result -> ret.add(result.value()));
		}
		catch(SQLException e)
		{
			throw new PersistenceException("", e);
		}

		return ret;
	}

	public void setValue(String scope, Collection<String> keys, Object obj) throws PersistenceException
	{
		if(!(obj instanceof Serializable))
		{
			return;
		}

		try(Connection con = getConnection(); Rollback rollback = Rollback.of(con))
		{

			//Everything or Nothing
			con.setAutoCommit(false);

			//First delete all, that match the keyExpressions to really overwrite
			for(String key : keys)
			{
				// Keys are treated as expressions for deletion but stored literally below. E.g.
				// "a*" deletes everything matching "a%" and then stores one value under the key
				// "a*".
				deleteValues(scope, simpleWherePatternToSQL(key), con);
			}

			deleteOrphanRows(con);

			int dataId = writeData(con, obj);

			for(String key : keys)
			{
				addValue(scope, key, dataId, con);
			}

			con.commit();
		}
		catch(SQLException e)
		{
			throw new PersistenceException("", e);
		}
	}

	public void deleteValues(String scope, String keyExpression) throws PersistenceException
	{
		try(Connection con = getConnection(); Rollback rollback = Rollback.of(con))
		{

			//Everything or Nothing
			con.setAutoCommit(false);

			deleteValues(scope, simpleWherePatternToSQL(keyExpression), con);

			deleteOrphanRows(con);

			con.commit();
		}
		catch(SQLException e)
		{
			throw new PersistenceException("", e);
		}
	}

	public List<String> getKeys(String scope, String keyExpression) throws PersistenceException
	{
		List<String> ret = new ArrayList<>();
		keyExpression = simpleWherePatternToSQL(keyExpression);

		// As in the other queries, scope is bound trimmed.
		String sql = "SELECT \"KEY\" FROM PERSISTER.TABLE_KEY WHERE \"KEY\" LIKE ? ESCAPE '\\' AND SCOPE=?";

		try(Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			ps.setString(1, keyExpression);
			ps.setString(2, StringUtils.trimToEmpty(scope));
			try(ResultSet rs = ps.executeQuery())
			{
				while(rs.next())
				{
					ret.add(rs.getString(1));
				}
			}
		}
		catch(SQLException e)
		{
			throw new PersistenceException("", e);
		}
		return ret;
	}

	/*
	 * ************************* 
	 * low level DB stuff
	 * *************************
	 */

	/**
	 * Deletes the values from DATA. The relationships to the key are not deleted.
	 * @param scope
	 * @param keyExpression
	 * @param con
	 * @throws SQLException
	 */
	private void deleteValues(String scope, String keyExpression, Connection con) throws SQLException
	{
		// Deletes only TABLE_DATA rows; the matching keys stay until deleteOrphanRows runs.
		String sql = "DELETE FROM PERSISTER.TABLE_DATA WHERE ID IN(SELECT k2d.data_id FROM PERSISTER.KEY2DATA k2d, PERSISTER.TABLE_KEY tkey, PERSISTER.TABLE_DATA tdata WHERE k2d.DATA_ID=tdata.ID AND k2d.KEY_ID=tkey.ID AND tkey.SCOPE=? AND tkey.\"KEY\" LIKE ? ESCAPE '\\')";
		try(PreparedStatement delete = con.prepareStatement(sql))
		{
			delete.setString(1, StringUtils.trimToEmpty(scope));
			delete.setString(2, keyExpression);
			delete.executeUpdate();
		}
	}

	/**
	 * Delete keys from TABLE_KEY and Relationships to data
	 * @param scope
	 * @param sqlLikeExpression
	 * @param con
	 * @throws SQLException
	 */
	private void deleteKeys(String scope, String sqlLikeExpression, Connection con) throws SQLException
	{
		try(PreparedStatement delete = con.prepareStatement("DELETE FROM PERSISTER.TABLE_KEY WHERE scope=? AND \"KEY\" LIKE ? ESCAPE '\\'"))
		{
			delete.setString(1, StringUtils.trimToEmpty(scope));
			delete.setString(2, sqlLikeExpression);
			delete.executeUpdate();
		}
	}

	/**
	 * Deletes rows with no references to tables 
	 * @param con
	 * @throws SQLException 
	 */
	private void deleteOrphanRows(Connection con) throws SQLException
	{
		try(
			PreparedStatement st1 = con.prepareStatement("DELETE FROM PERSISTER.TABLE_DATA WHERE ID NOT IN(SELECT data_id FROM PERSISTER.KEY2DATA)");
			PreparedStatement st2 = con.prepareStatement("DELETE FROM PERSISTER.TABLE_KEY WHERE ID NOT IN(SELECT key_id FROM PERSISTER.KEY2DATA)"))
		{
			// Data rows go first, then keys.
			st1.executeUpdate();
			st2.executeUpdate();
		}
	}

	/**
	 * Reads out all rows matching the scope and the key expression
	 * @param scope
	 * @param sqlLikeExpression
	 * @param con
	 * @return
	 * @throws SQLException 
	 */
	private List<Result> getValues(String scope, String sqlLikeExpression, Connection con) throws SQLException
	{
		List<Result> results = new ArrayList<Result>();

		// One row per key-data link, so a value reached through two matching keys appears twice.
		try(PreparedStatement select = con.prepareStatement("SELECT tdata.id,data,tkey.\"KEY\" FROM PERSISTER.TABLE_DATA tdata, PERSISTER.KEY2DATA k2d, PERSISTER.TABLE_KEY tkey WHERE tdata.id=k2d.data_id AND k2d.key_id=tkey.id AND tkey.scope=? AND tkey.\"KEY\" LIKE ? ESCAPE '\\'",
																	  ResultSet.TYPE_SCROLL_INSENSITIVE,
																	  ResultSet.CONCUR_READ_ONLY))
		{
			select.setString(1, StringUtils.trimToEmpty(scope));
			select.setString(2, StringUtils.trimToEmpty(sqlLikeExpression));

			try(ResultSet rs = select.executeQuery())
			{
				while(rs.next())
				{
					int id = rs.getInt("id");
					String key = rs.getString("KEY");
					// The stored class must be loadable here to deserialize.
					Object value = SerializationUtils.deserialize(rs.getBinaryStream("data"));
					results.add(new Result(id, key, value));
				}
			}

		}
		return results;
	}

	/**
	 * Writes Serializable to Database
	 * @param con
	 * @param data
	 * @return
	 * @throws SQLException 
	 */
	private int writeData(Connection con, Object data) throws SQLException
	{
		// Callers check instanceof Serializable before getting here.
		byte[] buf = SerializationUtils.serialize((Serializable)data);

		try(PreparedStatement ps = con.prepareStatement("INSERT INTO PERSISTER.TABLE_DATA (data) VALUES (?)", Statement.RETURN_GENERATED_KEYS))
		{
			ps.setBinaryStream(1, new ByteArrayInputStream(buf), buf.length);
			ps.executeUpdate();
			try(ResultSet rs = ps.getGeneratedKeys())
			{
				if(!rs.next())
					throw new SQLException("no id retrieved");
				return rs.getInt(1);
			}
		}
	}

	/**
	 * Links the data to the key, creating the key first if it does not exist yet
	 * @param scope
	 * @param key
	 * @param objId
	 * @param con
	 * @return id of the key
	 * @throws SQLException
	 */
	private int addValue(String scope, String key, int objId, Connection con) throws SQLException
	{
		// Key and scope are trimmed for both lookup and insert, so an existing key row is reused.
		try(PreparedStatement select = con.prepareStatement("SELECT id FROM PERSISTER.TABLE_KEY WHERE \"KEY\"=? AND scope=?");
			PreparedStatement insert = con.prepareStatement("INSERT INTO PERSISTER.KEY2DATA (key_id,data_id) VALUES(?,?)");
			PreparedStatement insert2 = con.prepareStatement("INSERT INTO PERSISTER.TABLE_KEY (\"KEY\",scope) VALUES(?,?)", Statement.RETURN_GENERATED_KEYS))
		{
			select.setString(1, StringUtils.trimToEmpty(key));
			select.setString(2, StringUtils.trimToEmpty(scope));

			try(ResultSet rs = select.executeQuery())
			{
				int keyId;

				if(rs.next())
				{
					keyId = rs.getInt(1);
				}
				else
				{
					insert2.setString(1, StringUtils.trimToEmpty(key));
					insert2.setString(2, StringUtils.trimToEmpty(scope));
					insert2.executeUpdate();

					try(ResultSet rs2 = insert2.getGeneratedKeys())
					{
						if(!rs2.next()) throw new SQLException("no generated keyId retrieved");
						keyId = rs2.getInt(1);
					}
				}

				insert.setInt(1, keyId);
				insert.setInt(2, objId);
				insert.executeUpdate();

				return keyId;
			}

		}
	}

	/**
	 * The negative lookbehind leaves a backslash-escaped '*' or '?' unchanged.
	 */
	private static Pattern ASTERISK_REPLACE_PATTERN = Pattern.compile("(?<!\\\\)\\*");
	private static Pattern ASK_REPLACE_PATTERN = Pattern.compile("(?<!\\\\)\\?");

	/**
	 * Replace simple Wildcards with like wildcards for database
	 * 
	 * @param pattern
	 */
	protected String simpleWherePatternToSQL(String pattern)
	{
		// Null or blank becomes "", which as a LIKE pattern matches only empty keys.
		pattern = StringUtils.trimToEmpty(pattern);
		// Replace like-wildcards with escaped ones (the LIKE clauses name the backslash as escape)
		pattern = pattern.replace("%", "\\%").replace("_", "\\_");
		// Replace asterisk and ask (self developed to work like windows dos star and ask)
		Matcher m = ASTERISK_REPLACE_PATTERN.matcher(pattern);
		// '*' becomes '%' and '?' becomes '_', e.g. "mod.*.v?" becomes "mod.%.v_".
		pattern = m.replaceAll("%");
		m = ASK_REPLACE_PATTERN.matcher(pattern);
		pattern = m.replaceAll("_");
		// an escaped '*' or '?' stands for itself
		return pattern.replace("\\*", "*").replace("\\?", "?");
	}
}
