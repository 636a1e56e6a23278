package de.galvimex.starface.helpers.network;

import de.galvimex.starface.db.helpers.runtime.ProcessExecutor;
import de.starface.core.component.StarfaceComponent;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.config.ConfigComponent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;

/**
 * Network settings of the PBX host.
 */
public class NetworkConfigurationComponent extends StarfaceComponent {

	private static final long TIMEOUT_MILLIS = 30000;

	/**
	 * Settings keys of the web server of the PBX, from which phones fetch e.g. ring tones.
	 */
	public static final String HTTP_ENABLED_KEY = "http.enabled";
	public static final String HTTP_PORT_KEY = "http.port";
	public static final String HTTPS_PORT_KEY = "https.port";

	@ComponentField
	private ConfigComponent configComponent;

	/**
	 * The NGN route last set per Ethernet port, so that a changed or removed route replaces it.
	 */
	private final Map<String, String> ngnRoutes = new HashMap<>();

	/**
	 * @return the address of this PBX in its network, or the loopback address if it has none
	 */
	public String getLocalIp() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	/**
	 * @return whether the web server also answers plain HTTP (default true)
	 */
	public boolean isHttpEnabled() {
		return configComponent.getSetupValueAsBoolean(HTTP_ENABLED_KEY, true);
	}

	/**
	 * @return the port of the web server for HTTP (default 8080)
	 */
	public String getHttpPort() {
		return configComponent.getSetupValueForKey(HTTP_PORT_KEY, "8080");
	}

	/**
	 * @return the port of the web server for HTTPS (default 8443)
	 */
	public String getHttpsPort() {
		return configComponent.getSetupValueForKey(HTTPS_PORT_KEY, "8443");
	}

	/**
	 * @return the address under which this PBX is reached by the other federation sites
	 */
	public String getFederationServerAddress() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostAddress();
	}

	/**
	 * Routes the NGN network (e.g. "10.0.0.0/8") through the given Ethernet port, with the ip
	 * command through sudo. The route set before on that port is removed first; a blank route
	 * only removes it. With {@code restart} the port is taken down and up again. Failures are
	 * logged.
	 */
	public synchronized void configNGNInterface(String ethernetPort, boolean restart, String route) {
		if (StringUtils.isBlank(ethernetPort)) {
			return;
		}
		try {
			String oldRoute = ngnRoutes.remove(ethernetPort);
			if (oldRoute != null) {
				ip("route", "del", oldRoute, "dev", ethernetPort);
			}
			if (restart) {
				ip("link", "set", "dev", ethernetPort, "down");
				ip("link", "set", "dev", ethernetPort, "up");
			}
			if (StringUtils.isNotBlank(route)) {
				ip("route", "replace", route, "dev", ethernetPort);
				ngnRoutes.put(ethernetPort, route);
			}
		} catch (IOException e) {
			log.error("Configuring the NGN interface " + ethernetPort + " failed", e);
		}
	}

	private void ip(String... arguments) throws IOException {
		CommandLine command = new CommandLine("sudo").addArgument("ip");
		for (String argument : arguments) {
			command.addArgument(argument, false);
		}
		ProcessExecutor.executeCommand(command, log, Level.DEBUG, TIMEOUT_MILLIS);
	}
}
