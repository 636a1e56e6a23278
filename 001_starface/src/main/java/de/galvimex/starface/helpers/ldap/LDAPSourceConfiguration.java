package de.galvimex.starface.helpers.ldap;

import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.SingleServerSet;
import com.unboundid.util.ssl.HostNameSSLSocketVerifier;
import com.unboundid.util.ssl.JVMDefaultTrustManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.security.EncryptionComponent;
import de.galvimex.starface.persistence.hibernate.addressbook.ConnectorHb;

import java.security.GeneralSecurityException;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;

/**
 * Where and how to reach a directory: the server, the bind account and the base DN. With a secure
 * connection the server is reached over LDAPS; the certificate is then checked against the trust
 * store of the JVM and the host name only when verifyCertificates is set.
 */
public class LDAPSourceConfiguration {

	private static final int LDAP_PORT = 389;
	private static final int LDAPS_PORT = 636;

	@Getter
	private final String baseDN;
	@Getter
	private final ServerSet serverSet;
	/**
	 * Null for an anonymous connection.
	 */
	@Getter
	private final BindRequest bindRequest;

	private LDAPSourceConfiguration(String baseDN, ServerSet serverSet, BindRequest bindRequest) {
		this.baseDN = baseDN;
		this.serverSet = serverSet;
		this.bindRequest = bindRequest;
	}

	/**
	 * Builds the configuration from a connector. User and password are stored encrypted and are
	 * decrypted here. Without a port the standard port of the protocol is used.
	 *
	 * @throws LDAPException if the base DN is not a valid DN
	 * @throws LDAPSourceConfigurationException if no host is set or the TLS setup fails
	 */
	public static LDAPSourceConfiguration fromConnectorHb(ConnectorHb connector, Boolean useSecureConnection, Boolean verifyCertificates) throws LDAPException, LDAPSourceConfigurationException {
		if (StringUtils.isBlank(connector.getHost())) {
			throw new LDAPSourceConfigurationException("No LDAP host configured");
		}
		// parsed only to reject a malformed base DN here rather than on every search
		new DN(StringUtils.defaultString(connector.getBasefolder()));
		boolean secure = Boolean.TRUE.equals(useSecureConnection);
		int port = connector.getPort() > 0 ? connector.getPort() : (secure ? LDAPS_PORT : LDAP_PORT);

		ServerSet serverSet;
		if (secure) {
			LDAPConnectionOptions options = new LDAPConnectionOptions();
			SSLUtil sslUtil;
			if (Boolean.TRUE.equals(verifyCertificates)) {
				sslUtil = new SSLUtil(JVMDefaultTrustManager.getInstance());
				options.setSSLSocketVerifier(new HostNameSSLSocketVerifier(true));
			} else {
				sslUtil = new SSLUtil(new TrustAllTrustManager());
			}
			try {
				serverSet = new SingleServerSet(connector.getHost(), port, sslUtil.createSSLSocketFactory(), options);
			} catch (GeneralSecurityException e) {
				throw new LDAPSourceConfigurationException("Cannot set up TLS for " + connector.getHost(), e);
			}
		} else {
			serverSet = new SingleServerSet(connector.getHost(), port);
		}

		BindRequest bindRequest = null;
		if (StringUtils.isNotEmpty(connector.getUser())) {
			EncryptionComponent encryption = StarfaceComponentProvider.getInstance().fetch(EncryptionComponent.class);
			bindRequest = new SimpleBindRequest(encryption.decryptAes(connector.getUser()), encryption.decryptAes(connector.getPassword()));
		}
		return new LDAPSourceConfiguration(connector.getBasefolder(), serverSet, bindRequest);
	}
}
