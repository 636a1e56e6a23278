package de.galvimex.starface;

import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.config.ConfigComponent;

import java.sql.Connection;
import java.sql.SQLException;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * Connections to the PBX's PostgreSQL database. URL, user and password are read from the settings
 * ({@code db.url}, {@code db.user}, {@code db.password}) on every connect. Created by the
 * component provider; whoever gets a connection must close it.
 */
public class StarfaceDataSource {

	@ComponentField
	protected ConfigComponent configComponent;

	protected String getKeyPrefix() {
		return "db.";
	}

	public Connection getConnection() throws SQLException {
		PGSimpleDataSource dataSource = new PGSimpleDataSource();
		dataSource.setURL(configComponent.getSetupValueForKey(getKeyPrefix() + "url", null));
		dataSource.setUser(configComponent.getSetupValueForKey(getKeyPrefix() + "user", null));
		dataSource.setPassword(configComponent.getSetupValueForKey(getKeyPrefix() + "password", null));
		return dataSource.getConnection();
	}
}
