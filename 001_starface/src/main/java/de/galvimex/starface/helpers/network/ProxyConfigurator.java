package de.galvimex.starface.helpers.network;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.lang3.StringUtils;

/**
 * Routes HTTP clients through the proxy of the JVM's proxy settings (http.proxyHost and
 * http.proxyPort, or https.proxyHost and https.proxyPort), as the JVM's default ProxySelector does.
 */
public class ProxyConfigurator {

	/**
	 * @param https whether the request goes to an https URL
	 * @return true if a proxy is set and the client now uses it
	 */
	public boolean applyProxySettings(HttpClient client, boolean https) {
		String scheme = https ? "https" : "http";
		String host = System.getProperty(scheme + ".proxyHost");
		if (StringUtils.isBlank(host)) {
			return false;
		}
		int port = Integer.parseInt(System.getProperty(scheme + ".proxyPort", https ? "443" : "80"));
		client.getHostConfiguration().setProxy(host, port);
		return true;
	}
}
