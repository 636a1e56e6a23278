/*
 * Reads and writes address-book connector and preset entities through Hibernate, using the
 * injected connector field. Each method opens its own session in try-with-resources, runs one
 * query or merge inside a transaction, commits and closes the session. The returned entities
 * outlive their session, so they are detached when the caller gets them. The three connector reads
 * differ only in their filter on the systemdefault flag.
 */
package de.galvimex.starface.persistence.connector;

import de.starface.core.component.annotation.ComponentField;
import de.galvimex.starface.persistence.hibernate.HibernateConnector;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookpresetHb;
import de.galvimex.starface.persistence.hibernate.addressbook.ConnectorHb;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

@SuppressWarnings("unchecked")
public class AddressBookBackendHandler extends DatabaseHandlerAbstract {

	/**
	 * Every call opens a fresh session on it.
	 */
	@ComponentField
	public HibernateConnector hibernateConnector;

	/**
	 * Returns every connector row with no filter, so its result is the union of the user and
	 * system lists.
	 */
	public List<ConnectorHb> getAllConnectors() {
		if (log.isDebugEnabled()) {
			log.debug("getAllConnectors()");
		}
		try (Session session = hibernateConnector.openSession()) {
			Transaction transaction = session.beginTransaction();
			List<ConnectorHb> resultList = session.createQuery("FROM ConnectorHb", ConnectorHb.class).list();
			transaction.commit();
			return resultList;
		}
	}

	/**
	 * Keeps only rows whose systemdefault flag is false.
	 */
	public List<ConnectorHb> getUserConnectors() {
		if (log.isDebugEnabled()) {
			log.debug("getAllConnectors()");
		}
		try (Session session = hibernateConnector.openSession()) {
			Transaction transaction = session.beginTransaction();
			List<ConnectorHb> resultList = session.createQuery("FROM ConnectorHb hb where hb.systemdefault = false", ConnectorHb.class).list();
			transaction.commit();
			return resultList;
		}
	}

	/**
	 * Keeps only rows whose systemdefault flag is true.
	 */
	public List<ConnectorHb> getSystemConnectors() {
		if (log.isDebugEnabled()) {
			log.debug("getAllConnectors()");
		}
		try (Session session = hibernateConnector.openSession()) {
			Transaction transaction = session.beginTransaction();
			List<ConnectorHb> resultList = session.createQuery("FROM ConnectorHb hb where hb.systemdefault = true", ConnectorHb.class).list();
			transaction.commit();
			return resultList;
		}
	}

	public List<AddressbookpresetHb> getAllAddressbookpresets() {
		if (log.isDebugEnabled()) {
			log.debug("getAllAddressbookpresets()");
		}
		try (Session session = hibernateConnector.openSession()) {
			Transaction transaction = session.beginTransaction();
			List<AddressbookpresetHb> resultList = session.createQuery("FROM AddressbookpresetHb", AddressbookpresetHb.class).list();
			transaction.commit();
			return resultList;
		}
	}

	/**
	 * Hibernate merge copies the argument's state onto a persistent instance and returns that
	 * instance, so callers should keep the returned object rather than the one they passed in. If
	 * merge or commit throws, the exception leaves the method, so null is not returned in normal
	 * flow.
	 */
	public ConnectorHb saveConnector(ConnectorHb connectorHb) {
		if (log.isDebugEnabled()) {
			log.debug("saveConnector()");
		}
		ConnectorHb result = null;
		try (Session session = hibernateConnector.openSession()) {
			Transaction transaction = session.beginTransaction();
			result = (ConnectorHb) session.merge(connectorHb);
			transaction.commit();
		}
		return result;
	}
}
