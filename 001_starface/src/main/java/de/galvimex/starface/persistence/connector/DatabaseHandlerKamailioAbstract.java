/*
 * Matches DatabaseHandlerAbstract but draws connections from the injected
 * StarfaceDataSourceKamailio and has no setter for it. Callers close each connection they get, and
 * the lifecycle methods only start and stop subcomponents.
 */
package de.galvimex.starface.persistence.connector;

import de.starface.core.component.StarfaceComponent;
import de.starface.core.component.annotation.ComponentField;
import de.galvimex.starface.StarfaceDataSourceKamailio;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class DatabaseHandlerKamailioAbstract extends StarfaceComponent {

	@ComponentField
	protected StarfaceDataSourceKamailio dataSource;

    public DatabaseHandlerKamailioAbstract() {
    }
    
    @Override
	public void init() {
    }
	
	/**
	 * Turns a connection failure into an unchecked RuntimeException after logging it, so handlers
	 * that catch only SQLException let it through.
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
	 * Skips a null connection and logs a failed rollback instead of throwing, so the original
	 * error is the one that surfaces.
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
