package de.galvimex.starface.module.core.runtime.persistence;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class DerbyPersister extends JdbcPersister {

	/** Schema name */
	private static final String DB_PERSISTER_SCHEMA = "PERSISTER";

	/** Datasource */
	private DataSource dataSource;

	/** DB initialized?*/
	private boolean initialized;

	public DerbyPersister(DataSource ds)
	{
		dataSource = ds;
	}

	/**
	 * The first call creates the schema on a separate connection, then hands out a fresh one.
	 * Synchronized so initialization runs once.
	 */
	protected synchronized Connection getConnection() throws SQLException
	{
		if(initialized)
		{
			return dataSource.getConnection();
		}
		else
		{
			try(Connection con = dataSource.getConnection())
			{
				initDB(con);
			}
			initialized=true;
			return dataSource.getConnection();
		}
	}

	/**
	 * Initialize the DB
	 * @param con
	 * @throws SQLException
	 */
	private void initDB(Connection con) throws SQLException
	{
		DatabaseMetaData meta = con.getMetaData();
		ResultSet rs = meta.getSchemas();

		/*
		 * Iterate over all schemas in the DB
		 */
		boolean needInit = true;
		while(rs.next())
		{
			String schema = rs.getString(1);
			// Schema names are compared ignoring case.
			if(StringUtils.equalsIgnoreCase(schema, DB_PERSISTER_SCHEMA))
			{
				needInit=false;
				break;
			}
		}

		if(needInit)
		{
			/* Initialize db with init script */
			con.setAutoCommit(false);
			try
			{
				String sql = IOUtils.toString(this.getClass().getResourceAsStream("derby.sql"), Charset.defaultCharset());
				// Every ';' in derby.sql ends a statement, so the script may use it only as a
				// separator.
				String[] sqlStatements = sql.split(";");
				for(String sqlStatement : sqlStatements)
				{
					try(PreparedStatement statement = con.prepareStatement(sqlStatement))
					{
						statement.executeUpdate();
					}
				}
			}
			catch(IOException e)
			{
				// A script that cannot be read rolls back and is reported as an SQLException.
				con.rollback();
				throw new SQLException("Cannot load sql file: "+e.getLocalizedMessage());
			}
			catch(SQLException e)
			{
				// A failed script (e.g. another persister of this database created the schema first) rolls
				// back, so the connection closes and its catalog locks do not stay until other writers time out.
				con.rollback();
				throw e;
			}
			con.commit();
		}
		else
		{
			if(rs != null)
			{
				rs.close();
			}
		}
	}
}
