package de.galvimex.starface;

import callhandling.dataservicelayer.postgresql.PbxDatabase;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connections to the PBX's PostgreSQL database. URL, user and password are read from the settings
 * ({@code db.url}, {@code db.user}, {@code db.password}) on every connect. Created by the
 * component provider; whoever gets a connection must close it.
 */
public class StarfaceDataSource {

	protected String getKeyPrefix() {
		return "db.";
	}

	public Connection getConnection() throws SQLException {
		return PbxDatabase.getConnection(getKeyPrefix());
	}
}
