/*
 * Wraps a Hibernate SessionFactory as a component whose start hook builds it from the configured
 * resource and whose shutdown hook closes it. Callers get sessions through beginTransaction,
 * openSession or openStatelessSession, and each of these marks the calling thread in
 * HAS_HIBERNATE_SESSION. save and delete run a one-shot transaction on the current session.
 * setConfigResource must be called before the component starts, because startComponent reads the
 * value then.
 */
package de.galvimex.starface.persistence.hibernate;

import de.starface.core.component.StarfaceComponent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;

public class HibernateConnector extends StarfaceComponent {
	/**
	 * Per-thread flag set to true whenever this class hands out a session; nothing here resets it,
	 * so it stays set for that thread.
	 */
	public final static ThreadLocal<Boolean> HAS_HIBERNATE_SESSION = new ThreadLocal<>();
	private String configResource = "";
	private SessionFactory sessionFactory;
	private final Logger log = LogManager.getLogger(HibernateConnector.class);

	public void setConfigResource(String configResource) {
		this.configResource = configResource;
	}

	public void init(StandardServiceRegistry serviceRegistry) {
		try {
			sessionFactory = new MetadataSources(serviceRegistry).buildMetadata().buildSessionFactory();
		} catch (Throwable ex) {
			log.error("Initial SessionFactory creation failed.", ex);
			// Rethrown as an Error so startup fails instead of carrying on with no sessionFactory.
			throw new ExceptionInInitializerError(ex);
		}
	}

	private void destroy() {
		this.sessionFactory.close();
	}

	public Session beginTransaction() {
		// The transaction is begun on the current session, and the current session is fetched
		// again for the return value.
		getCurrentSession().beginTransaction();
		HAS_HIBERNATE_SESSION.set(true);
		return getCurrentSession();
	}

	protected Session getCurrentSession() {
		return this.sessionFactory.getCurrentSession();
	}

	public StatelessSession openStatelessSession() {
		HAS_HIBERNATE_SESSION.set(true);
		return sessionFactory.openStatelessSession();
	}

	public Session openSession() {
		HAS_HIBERNATE_SESSION.set(true);
		return sessionFactory.openSession();
	}

	public boolean delete(Object entity) {
		// try-with-resources closes the current session after the commit or the failure; any
		// Throwable, including a failed commit, is logged and reported as false.
		try (Session session = getCurrentSession()) {
			session.beginTransaction();
			session.remove(entity);
			session.getTransaction().commit();
			return true;
		} catch (Throwable e) {
			log.warn("", e);
			return false;
		}
	}

	public boolean save(Object entity) {
		try (Session session = getCurrentSession()) {
			session.beginTransaction();
			// merge copies the entity's state into the session, so both new and detached objects
			// get written on commit.
			session.merge(entity);
			session.getTransaction().commit();
			return true;
		} catch (Throwable e) {
			log.warn("", e);
			return false;
		}
	}

	@Override
	protected void startComponent() throws Throwable {
		StandardServiceRegistry servReg = new StandardServiceRegistryBuilder().configure(configResource).build();
		init(servReg);
	}

	@Override
	protected boolean startupCondition() {
		return true;
	}

	@Override
	protected void shutdownComponent() throws Throwable {
		destroy();
	}
}
