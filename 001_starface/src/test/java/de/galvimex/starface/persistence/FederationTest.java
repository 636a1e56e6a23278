package de.galvimex.starface.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;
import de.galvimex.starface.persistence.connector.WireConfig;
import de.galvimex.starface.persistence.connector.WireSettingsHandler;
import de.galvimex.starface.persistence.connector.federation.FederationHandler;
import de.galvimex.starface.persistence.connector.federation.NumberBlock;
import de.galvimex.starface.persistence.connector.federation.RemoteAccount;
import de.galvimex.starface.persistence.connector.federation.Site;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Federated sites and the proxy accounts of their users.
 */
class FederationTest {

	@Test
	void siteAndRemoteAccountAreKeptAndRemoved() throws Exception {
		FederationHandler federation = Pbx.handler(FederationHandler.class);
		// the system's country, which the site's line takes its number format from
		WireSettingsHandler wire = Pbx.handler(WireSettingsHandler.class);
		wire.setConfigValue(WireConfig.ISDN_STANDARD, "E1_custom");
		wire.setConfigValue(WireConfig.COUNTRY_AREA_CODE, "49");
		Site site = new Site();
		site.setUuid(UUID.randomUUID().toString());
		site.setName("Branch");
		site.setHost("branch.example.com");
		site.setPrefix("8");
		site.setExitcode("00");
		site.setCountrycode("49");
		site.setAreacode("40");
		site.setInternalNumbers(List.of(new NumberBlock("100", "199", null)));
		assertTrue(federation.saveSite(site));
		Site saved = federation.getSite(site.getUuid());
		assertEquals("branch.example.com", saved.getHost());
		assertEquals("8", federation.getPrefix4Site(site.getUuid()));
		assertTrue(federation.isFederatedLine(federation.getLineConfigurationId4Site(site.getUuid())));
		// the site's line has its own SIP provider
		assertEquals(List.of(1L), Pbx.sql("SELECT count(*) FROM sipprovider WHERE id = (SELECT providerid FROM site WHERE uuid = ?)", site.getUuid()));

		RemoteAccount remote = new RemoteAccount();
		remote.setAccountId(17);
		remote.setFirstName("Eve");
		remote.setFamilyName("Remote");
		remote.setInternalNumber("117");
		int proxy = federation.saveRemoteAccount(remote, site.getUuid());
		assertTrue(proxy > 0);
		assertEquals(proxy, federation.getRemoteAccountIdByExtention("117"));
		assertEquals("Eve", Pbx.handler(PersonAndAccountHandler.class).getPersonByAccountid(proxy).getFirstname());

		// a proxy with two numbers is dialed under its first one, also after the site moved
		RemoteAccount twoNumbers = new RemoteAccount();
		twoNumbers.setAccountId(18);
		twoNumbers.setFirstName("Mallory");
		twoNumbers.setFamilyName("Remote");
		twoNumbers.setInternalNumber("118,119");
		int proxy2 = federation.saveRemoteAccount(twoNumbers, site.getUuid());
		site.setHost("branch2.example.com");
		assertTrue(federation.saveSite(site));
		assertEquals(List.of("SIP/branch2.example.com/118"),
				Pbx.sql("SELECT telephone FROM telephone WHERE id = (SELECT primarytelephoneid FROM account WHERE id = ?)", proxy2));

		federation.deleteRemoteAccount(18, site.getUuid());
		federation.deleteRemoteAccount(17, site.getUuid());
		assertEquals(-1, federation.getRemoteAccountIdByExtention("117"));
		federation.deleteSite(site.getUuid());
		assertNull(federation.getSite(site.getUuid()));
	}

	/**
	 * The start starts the federation, whose local site's uuid is a setup entry: a second start
	 * finds it and its site row.
	 */
	@Test
	void localSiteIsKeptAcrossARestart() throws Exception {
		FederationHandler federation = Pbx.handler(FederationHandler.class);
		int sites = federation.getAllSites(true).size();
		FederationHandler again = Pbx.restart().fetch(FederationHandler.class);
		assertEquals(federation.getLocalSite().getUuid(), again.getLocalSite().getUuid());
		assertEquals(sites, again.getAllSites(true).size());
	}

	/**
	 * A site's number list as written by hand, with a space after the comma.
	 */
	@Test
	void singleNumberAfterACommaAndSpaceIsMatched() {
		NumberBlock single = NumberBlock.parseInternalNumberBlocks("100-199, 205").get(1);
		assertTrue(single.matchNumber("205"));
		assertEquals(List.of("205"), single.getNumbers());
	}
}
