package de.galvimex.starface.helpers.network;

import de.galvimex.starface.db.helpers.runtime.ProcessExecutor;
import de.starface.core.component.StarfaceComponent;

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
	 * The NGN route last set per Ethernet port, so that a changed or removed route replaces it.
	 */
	private final Map<String, String> ngnRoutes = new HashMap<>();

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
