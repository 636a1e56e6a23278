package de.galvimex.starface.helpers.ldap.integrations.estos;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.Control;

/**
 * Request control of a meta directory that runs a search on behalf of a user, so that the
 * directory applies that user's view of the contacts. The value is the user id.
 */
public class MetaDirectorySearchUserIdControl extends Control {

	private static final long serialVersionUID = 1L;

	/**
	 * The server must list this OID in supportedControl, otherwise the integration that sends the
	 * control stays off. The value lies in the arc reserved for documentation (RFC 5612); the
	 * vendor's OID goes here.
	 */
	public static final String OID = "1.3.6.1.4.1.32473.1";

	public MetaDirectorySearchUserIdControl(boolean isCritical, String searchUserId) {
		super(OID, isCritical, new ASN1OctetString(searchUserId));
	}
}
