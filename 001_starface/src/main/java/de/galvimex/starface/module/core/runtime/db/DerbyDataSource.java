/*
 * Exposes an embedded Derby database, kept in one directory, as a JDBC DataSource. The constructor
 * removes a plain file that sits on the path and sets the source to create the database on first
 * connect. getConnection retries for three seconds; if that fails, it deletes the directory and
 * tries once more, so a fresh database gets built. After shutdown, every getConnection call fails.
 * freeze and unfreeze call Derby's system procedures and belong together.
 */
package de.galvimex.starface.module.core.runtime.db;

import de.galvimex.starface.AutoCloseConnection;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.derby.jdbc.EmbeddedDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DerbyDataSource implements DataSource {

	private final EmbeddedDataSource embeddedDataSource;
	private final Logger log = LogManager.getLogger(getClass());
	private final File dbDir;
	/**
	 * Set by shutdown and never cleared, so the instance cannot serve connections again
	 * afterwards.
	 */
	private boolean stopped;

	public DerbyDataSource(File dbDir) throws SQLException {
		this.dbDir = dbDir;
		embeddedDataSource = startDataSource(dbDir);
	}

	public synchronized void shutdown() {
		this.stopped = true;
		// Derby shuts a database down when a connection is requested with this attribute. Turning
		// create off keeps that request from making a new database.
		embeddedDataSource.setShutdownDatabase("shutdown");
		embeddedDataSource.setCreateDatabase("false");
		try {
			embeddedDataSource.getConnection();
		} catch (SQLException e) {
			// the db shut down will cause an exception.
			// but this is ok.
		}
	}

	public void freeze() throws SQLException {
		try (Connection con = embeddedDataSource.getConnection();
				PreparedStatement stmt = con.prepareStatement("CALL SYSCS_UTIL.SYSCS_FREEZE_DATABASE()")) {
			stmt.execute();
		}
	}

	public void unfreeze() throws SQLException {
		try (Connection con = embeddedDataSource.getConnection();
				PreparedStatement stmt = con.prepareStatement("CALL SYSCS_UTIL.SYSCS_UNFREEZE_DATABASE()")) {
			stmt.execute();
		}
	}

	private EmbeddedDataSource startDataSource(File dbDir) throws SQLException {
		// A directory or a missing path is left alone; Derby builds the database there when the
		// first connection is made.
		if (dbDir.exists() && !dbDir.isDirectory()) {
			// a plain file is in the way of the database directory, remove it
			try {
				FileUtils.forceDelete(dbDir);
			} catch (IOException e) {
			throw new SQLException("Starting derby database failed. Unable to delete file: "+ dbDir.getAbsolutePath());
			}
		}

		EmbeddedDataSource ds = new EmbeddedDataSource();
		ds.setDatabaseName(dbDir.getAbsolutePath());
		ds.setCreateDatabase("create");
		return ds;
	}
	
	@Override
	public synchronized Connection getConnection() throws SQLException {
		if (stopped) {
			throw new SQLException("DataSource is down");
		}

		try {
			// The method is synchronized, so other callers wait through the retries and any
			// rebuild.
			return getConnectionIntern(3000L);
		} catch (SQLException e) {
			// the database seems to be unusable, delete it so it gets recreated
			log.error("Deleting invalid derby db from: "+this.dbDir.getAbsolutePath());
			try {
				// With the directory gone and create still set, the retry builds an empty
				// database; a second failure reaches the caller.
				FileUtils.deleteDirectory(this.dbDir);
			} catch (IOException e1) {
				log.error("Unable to delete db directory: "+this.dbDir.getAbsolutePath(), e1);
			}

			// retry
			return getConnectionIntern(3000L);
		}

	}

	private Connection getConnectionIntern(long timeout) throws SQLException {
		final long start = System.currentTimeMillis();
		Connection con = null;
		// Retries every 500 ms and gives up once another sleep would pass the timeout. With 3000
		// ms, a failure at 2600 ms elapsed gives 3100 > 3000 and rethrows, so there are about six
		// attempts.
		while (System.currentTimeMillis()-start < timeout && con == null) {
			try {
				con = embeddedDataSource.getConnection();
			} catch (SQLException e) {
				if (System.currentTimeMillis()-start+500 > timeout) {
					// no more retries. give up
					throw e;
				}
				log.warn("Connecting to embedded db failed: "+e.getMessage());
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					// nothing to do
				}
			}
		}
		return new AutoCloseConnection(con, null);
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return getConnection();
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return embeddedDataSource.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		embeddedDataSource.setLogWriter(out);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return embeddedDataSource.getLoginTimeout();
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		embeddedDataSource.setLoginTimeout(seconds);
	}

	@Override
	public boolean isWrapperFor(Class<?> arg0) {
		// Reports no wrapped type, consistent with unwrap always throwing.
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> arg0) throws SQLException {
		throw new SQLException("Not implemented");
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("Not implemented");
	}
}
