/*
 * A base component for handlers that read through the injected StarfaceDataSource, which can also
 * be replaced with setDataSource. Subclasses call getConnection and must close each connection
 * they get. The lifecycle methods only start and stop subcomponents, and startupCondition is
 * always true.
 */
package de.galvimex.starface.persistence.connector;

import de.starface.core.component.StarfaceComponent;
import de.starface.core.component.annotation.ComponentField;
import de.galvimex.starface.StarfaceDataSource;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class DatabaseHandlerAbstract extends StarfaceComponent {

	@ComponentField
	protected StarfaceDataSource dataSource;

	public DatabaseHandlerAbstract() {
    }
    
    @Override
	public void init() {
    }
	
	public void setDataSource(StarfaceDataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	/**
	 * Logs the SQLException and rethrows it as an unchecked RuntimeException, so callers that
	 * catch only SQLException will not stop it.
	 */
	public Connection getConnection() throws RuntimeException {
		try {
			return dataSource.getConnection();		
		} catch (SQLException e) {
			log.error("getConnection failed: " + e.getLocalizedMessage());
			throw new RuntimeException("No db connection available", e);
		}
	}
	
	/**
	 * A null connection is ignored. A failed rollback is logged rather than thrown, so the
	 * triggering exception stays the one reported.
	 */
	protected void rollback(Connection con, Exception ex) {
		
		if (con == null)
			return;
		
		log.error("Rollback transaction because of " + ex.getMessage(), ex);
		
		try {
			con.rollback();
		} catch (SQLException e) {
			log.error("Rollback failed", e);
		}
	}
	
	@Override
	public void startComponent() throws Throwable {
		startSubComponents();
	}

	@Override
	public boolean startupCondition() {
		return true;
	}

	@Override
	public void shutdownComponent() throws Throwable {
		shutdownSubComponents();		
	}
		
}
