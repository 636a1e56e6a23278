package de.galvimex.starface;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.persistence.connector.addressbook.AddressBookHandler;
import de.galvimex.starface.persistence.connector.federation.FederationHandler;
import de.galvimex.starface.persistence.hibernate.HibernateConnector;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.config.ConfigComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The start of the module system: it loads the settings, boots the component provider with the
 * host stand-ins and starts the ModuleRegistry. The web application's listener and the host example
 * both start through here.
 */
public final class ModuleSystemStart {

	/**
	 * The settings file on the classpath; the system property of the same name may point at another file.
	 */
	public static final String SETTINGS = "starface.properties";

	/**
	 * The Hibernate configuration on the classpath, with the mappings of the address book and the other beans.
	 */
	public static final String HIBERNATE_CONFIG = "hibernate.cfg.xml";

	private ModuleSystemStart() {
	}

	public static ModuleRegistry start() throws IOException {
		Properties settings = new Properties();
		String file = System.getProperty(SETTINGS);
		try (InputStream in = file != null ? new FileInputStream(file)
				: ModuleSystemStart.class.getClassLoader().getResourceAsStream(SETTINGS)) {
			if (in != null) {
				settings.load(in);
			}
		}
		return start(settings);
	}

	public static ModuleRegistry start(Properties settings) {
		for (File dir : new File[] { ModuleRegistry.MODULES_REPO_DIR, ModuleRegistry.MODULES_INSTANCE_DIR,
				ModuleRegistry.MODULES_SYSTEM_VAR_DIR }) {
			dir.mkdirs();
		}
		StarfaceComponentProvider provider = StarfaceComponentProvider.getInstance();
		startHost(provider, settings);
		provider.start(ModuleRegistry.class);
		return provider.fetch(ModuleRegistry.class);
	}

	/**
	 * Loads the settings into the provider and starts the host's components on the PBX database:
	 * Hibernate first, the address book reads through it; the federation reads its local site's
	 * uuid from the setup table, or makes and keeps one.
	 */
	public static void startHost(StarfaceComponentProvider provider, Properties settings) {
		provider.fetch(ConfigComponent.class).load(settings);
		provider.fetch(HibernateConnector.class).setConfigResource(HIBERNATE_CONFIG);
		provider.start(HibernateConnector.class);
		provider.start(AddressBookHandler.class);
		provider.start(FederationHandler.class);
	}

	public static void stop() {
		StarfaceComponentProvider.getInstance().shutdown(ModuleRegistry.class);
		StarfaceComponentProvider.getInstance().shutdown(FederationHandler.class);
		StarfaceComponentProvider.getInstance().shutdown(AddressBookHandler.class);
		StarfaceComponentProvider.getInstance().shutdown(HibernateConnector.class);
	}
}
