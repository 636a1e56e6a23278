package de.galvimex.starface.module.core.utils;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * Address checks of the network functions.
 */
public final class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * @return whether the host answers an ICMP echo (or, without the right to send one, a TCP
	 *         connection to its echo port) within the timeout; false for a blank or unknown host
	 */
	public static Boolean isHostReachable(String host, int timeoutSeconds) {
		if (StringUtils.isBlank(host)) {
			return false;
		}
		try {
			return InetAddress.getByName(host).isReachable(timeoutSeconds * 1000);
		} catch (IOException e) {
			return false;
		}
	}

	public static Boolean validIPv4Address(String address) {
		return InetAddressValidator.getInstance().isValidInet4Address(address);
	}

	public static Boolean validIPv6Address(String address) {
		return InetAddressValidator.getInstance().isValidInet6Address(address);
	}
}
