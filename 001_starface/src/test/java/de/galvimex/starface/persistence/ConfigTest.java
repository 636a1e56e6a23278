/*
 * Exercises three stores of the config connector in one test. Typed key/value settings keep the
 * last write per type and key, and SIP and IAX keep separate values. Select filters are saved once
 * to get an id and saved again to update. The primary phone of an account keeps earlier choices in
 * primarytelephonearchive until they are removed, which the test checks with direct SQL through
 * Pbx.sql.
 */
package de.galvimex.starface.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL.ConfigType;
import de.galvimex.starface.persistence.databean.selectfilter.SelectFilter;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Generic settings, select filters and the archive of primary phones.
 */
class ConfigTest {

	@Test
	void settingsFiltersAndPrimaryPhonesAreKept() throws Exception {
		CATConnectorPGSQL config = Pbx.handler(CATConnectorPGSQL.class);
		// The key starts unset, so null is read; the two SIP writes then show that a second write
		// to the same type and key replaces the value rather than adding one.
		assertNull(config.getConfigValue(ConfigType.SIP, "externip"));
		config.setConfigValue(ConfigType.SIP, "externip", "192.0.2.1");
		config.setConfigValue(ConfigType.SIP, "externip", "192.0.2.2");
		config.setConfigValue(ConfigType.IAX, "externip", "192.0.2.3");
		assertEquals("192.0.2.2", config.getConfigValue(ConfigType.SIP, "externip"));
		assertEquals("192.0.2.3", config.getConfigValue(ConfigType.IAX, "externip"));

		int accountId = Pbx.user("Ada", "Config").getAccountId();
		SelectFilter filter = new SelectFilter();
		filter.setAccountId(accountId);
		filter.setName("missed");
		filter.setTableId(1);
		filter.setFilterKey(2);
		// The returned filter carries the new id; saving it again with that id updates the row, so
		// the name changes while filter key 2 stays.
		filter = config.saveSelectFilter(filter);
		assertTrue(filter.getId() > 0);
		filter.setName("missed calls");
		config.saveSelectFilter(filter);
		SelectFilter saved = config.getSelectFilter4Id(filter.getId());
		assertEquals("missed calls", saved.getName());
		assertEquals(2, saved.getFilterKey());
		// One filter for table id 1 shows that the second save did not add a row.
		assertEquals(1, config.getSelectFilterTabsAll(1).size());

		int first = Pbx.phoneEntry(Pbx.phone("Config One")).getId();
		int second = Pbx.phoneEntry(Pbx.phone("Config Two")).getId();
		config.savePrimaryTelephoneId4Account(accountId, first);
		config.savePrimaryTelephoneId4Account(accountId, second);
		// Only the last saved phone is primary, but both ids stay in the archive; the query sorts
		// by telephoneid and expects first before second, so it relies on the first phone's id
		// being the smaller.
		assertEquals(second, config.getPrimaryTelephoneId4accountid(accountId));
		String archive = "SELECT telephoneid FROM primarytelephonearchive WHERE accountid = ? ORDER BY telephoneid";
		assertEquals(List.of(first, second), Pbx.sql(archive, accountId));
		config.removeFromPrimTelephoneArchive(accountId, second);
		assertEquals(List.of(first), Pbx.sql(archive, accountId));
	}
}
