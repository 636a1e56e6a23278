package de.galvimex.starface.persistence.hibernate;

import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.StarfaceDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.service.UnknownUnwrapTypeException;

/**
 * Hands Hibernate the connections of the StarfaceDataSource, so the mapped beans live in the same
 * PBX database as the handlers' SQL. Named in hibernate.cfg.xml.
 */
public class StarfaceConnectionProvider implements ConnectionProvider {

	@Override
	public Connection getConnection() throws SQLException {
		return StarfaceComponentProvider.getInstance().fetch(StarfaceDataSource.class).getConnection();
	}

	@Override
	public void closeConnection(Connection connection) throws SQLException {
		connection.close();
	}

	@Override
	public boolean supportsAggressiveRelease() {
		return false;
	}

	@Override
	public boolean isUnwrappableAs(Class<?> unwrapType) {
		return unwrapType.isInstance(this);
	}

	@Override
	public <T> T unwrap(Class<T> unwrapType) {
		if (unwrapType.isInstance(this)) {
			return unwrapType.cast(this);
		}
		throw new UnknownUnwrapTypeException(unwrapType);
	}
}
