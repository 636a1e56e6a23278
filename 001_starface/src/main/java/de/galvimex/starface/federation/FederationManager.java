package de.galvimex.starface.federation;

import de.starface.core.component.StarfaceComponent;
import de.starface.core.component.annotation.ComponentField;
import de.galvimex.starface.persistence.connector.federation.FederationHandler;
import de.galvimex.starface.persistence.connector.federation.Site;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The federation of this PBX with other sites. Accounts of other sites are represented here by
 * local proxy accounts.
 */
public class FederationManager extends StarfaceComponent {

	@ComponentField
	FederationHandler federationHandler;

	private final FederationCache federationCache = new FederationCache();

	public FederationCache getFederationCache() {
		return federationCache;
	}

	public boolean isProxyAccount(Integer accountId) {
		return federationCache.getSiteUuid4ProxyAccountId(accountId) != null;
	}

	/**
	 * Sites and proxy accounts of the federation. Every lookup reads the current data, so changes
	 * of the federation are seen at once.
	 */
	public class FederationCache {

		/**
		 * @return the uuid of the site of the proxy account, null if the account is no proxy account
		 */
		public String getSiteUuid4ProxyAccountId(int accountId) {
			// The inner joins of FederationHandler.getAllProxyAccounts, for the one account.
			String sql = "SELECT ra.siteuuid FROM remote_account ra "
					+ "JOIN account AS a ON ra.accountid=a.id "
					+ "JOIN site AS s ON ra.siteuuid=s.uuid "
					+ "JOIN person AS p ON ra.accountid=p.accountid "
					+ "WHERE ra.accountid=? LIMIT 1";
			try (Connection con = federationHandler.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
				ps.setInt(1, accountId);
				try (ResultSet rs = ps.executeQuery()) {
					return rs.next() ? rs.getString(1) : null;
				}
			} catch (Exception e) {
				log.error("", e);
				return null;
			}
		}

		/**
		 * @return the name of the site, null if there is no such site
		 */
		public String getSiteName(String siteUuid) {
			Site site = federationHandler.getSite(siteUuid);
			return site == null ? null : site.getName();
		}
	}
}
