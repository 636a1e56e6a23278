/*
 * Chooses between an LDAP and an internal address book interface from the boolean configuration
 * property addressbook_ldap, binds it to a connector picked from the backend handler's connector
 * list, and holds it for callers. startComponent must run first, because it builds both the
 * resolver thread pool and the interface. shutdownComponent stops the pool and drops the
 * interface, after which getAddressBookInterface returns null and resolveIncomingCall passes a
 * null executor on.
 */
package de.galvimex.starface.persistence.connector.addressbook;

import de.starface.bo.externalService.request.handler.AdressbookRequestResolver;
import de.starface.ch.utils.PhoneNumber;
import de.starface.core.component.StarfaceComponent;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.config.ConfigComponent;
import de.galvimex.commons.util.concurrent.NamedThreadFactory;
import de.galvimex.starface.persistence.connector.AddressBookBackendHandler;
import de.galvimex.starface.persistence.hibernate.addressbook.ConnectorHb;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Verwaltet das AddressbookInterface, welches auf die Daten des Connectors
 * zugreifen kann.
 */
public class AddressBookHandler extends StarfaceComponent {

	/**
	 * Injected by the component framework; it supplies the connector list that getConnector
	 * searches.
	 */
	@ComponentField
	AddressBookBackendHandler addressBookBackendHandler;
	/**
	 * Injected; it is the source of the addressbook_ldap flag, which is read both in isLDAP and in
	 * startComponent.
	 */
	@ComponentField
	ConfigComponent configComponent;
	 
	/**
	 * Holds the current interface; only initInterface replaces it, and shutdownComponent sets it
	 * to null.
	 */
	AddressBookInterface addressBookInterface;

	/**
	 * Created in startComponent, then shut down and nulled in shutdownComponent;
	 * resolveIncomingCall passes it to the request resolver as the executor.
	 */
	private ThreadPoolExecutor callNumberResolverthreadPool;

	private AddressBookHandler() {
	}

	/**
	 * Gibt einen aktuellen Handler zurück
	 */
	public AddressBookInterface getAddressBookInterface() {
		return this.addressBookInterface;
	}

	/**
	 * Liefert true wenn LDAP eingestellt ist
	 */
	public boolean isLDAP() {
		// A missing property counts as false, so the internal connector is chosen by default.
		return configComponent.getConfiguration()
				.getBooleanProperty("addressbook_ldap", false);
	}

	/**
	 * Hier wird das Interface initialisiert
	 * 
	 * @param abInterface
	 *            das zu initialisierende Interface
	 */
	public void initInterface(AddressBookInterface abInterface) {
		// Whatever interface the field holds at this moment is closed if it is an LDAPInterface,
		// before the field is overwritten below.
		if (this.addressBookInterface instanceof LDAPInterface) {
			((LDAPInterface) this.addressBookInterface).close();
		}
		// The connector type follows the current configuration, not the class of abInterface.
		ConnectorHb connectorHb = getConnector(addressBookBackendHandler,
				isLDAP());
		abInterface.initInterface(connectorHb);
		// Assigned only after initInterface returns, so if that call throws, the field keeps its
		// old value.
		this.addressBookInterface = abInterface;
	}

	/**
	 * Sucht den Connector
	 */
	public ConnectorHb getConnector(AddressBookBackendHandler handler,
			boolean LDAP) {
		List<ConnectorHb> connectorHbs = handler.getAllConnectors();
		ConnectorHb defaultInternal = null;
		// For LDAP the first non-default ldap connector wins, and null comes back if there is
		// none, because intern connectors are never a fallback there. Otherwise the first
		// non-default intern connector wins, else the last default intern one seen; for example
		// [intern default A, intern B] gives B, and [intern default A] gives A.
		for (ConnectorHb hb : connectorHbs) {

			if (LDAP) {
				if (StringUtils.equals(hb.getConnectortype(), "ldap")
						&& !hb.isSystemdefault()) {
					return hb;
				}
			} else {
				if (StringUtils.equals(hb.getConnectortype(), "intern")
						&& !hb.isSystemdefault()) {
					return hb;
				}

				if (StringUtils.equals(hb.getConnectortype(), "intern")
						&& hb.isSystemdefault()) {
					defaultInternal = hb;
				}
			}
		}
		return defaultInternal;

	}

	@Override
	protected void startComponent() throws Throwable {
		NamedThreadFactory threadFactory = new NamedThreadFactory(
				"CallNumberResolver");
		// With core size 0 and a SynchronousQueue no task is ever queued: each task gets an idle
		// thread or a new one up to 200, and a thread idle for 30 seconds ends. Under the default
		// rejection policy a 201st concurrent task raises RejectedExecutionException.
		callNumberResolverthreadPool = new ThreadPoolExecutor(0, 200, 30,
				TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
				threadFactory) {

			// Logs exceptions that escape a task run through execute; a task passed through submit
			// keeps its exception in the Future, so t is null for it.
			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				if (t != null) {
					log.error(
							"Task executed in thread executor service threw exception",
							t);
				}
			}

		};

		if (configComponent.getConfiguration().getBooleanProperty(
				"addressbook_ldap", false)) {
			addressBookInterface = new LDAPInterface(componentProvider);
		} else {
			addressBookInterface = new InternalAddressbookInterface(
					componentProvider);
		}

		initInterface(addressBookInterface);

	}

	@Override
	protected boolean startupCondition() {
		return true;
	}

	@Override
	protected void shutdownComponent() throws Throwable {
		if (this.callNumberResolverthreadPool != null) {
			// shutdownNow interrupts running resolver tasks; there is nothing queued to discard,
			// since the queue never holds a task.
			callNumberResolverthreadPool.shutdownNow();
			callNumberResolverthreadPool = null;
		}

		this.addressBookInterface = null;
	}

	/**
	 * Versucht innerhalb eines definierten Zeitlimits eine Rufnummer aufzulösen
	 */
	public ResolveObjectContainer resolveIncomingCall(PhoneNumber pn,
			int accountId) {
		// Limit handed to the resolver; AdressbookRequestResolver decides its unit.
		int timeout = 1_000;

		ExecutorService executorService = this.callNumberResolverthreadPool;

		return AdressbookRequestResolver.resolveIncomingCall(pn, accountId,
				timeout, executorService, log);
	}

}
