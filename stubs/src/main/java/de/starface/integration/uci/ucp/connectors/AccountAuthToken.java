// Stand-in for the PBX core: the token by which an XML-RPC caller authenticates as an account.
package de.starface.integration.uci.ucp.connectors;

public class AccountAuthToken {
}
