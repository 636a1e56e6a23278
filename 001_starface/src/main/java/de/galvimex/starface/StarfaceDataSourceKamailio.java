package de.galvimex.starface;

/**
 * Connections to the Kamailio database; the settings keys are {@code db.kamailio.url},
 * {@code db.kamailio.user} and {@code db.kamailio.password}.
 */
public class StarfaceDataSourceKamailio extends StarfaceDataSource {

	@Override
	protected String getKeyPrefix() {
		return "db.kamailio.";
	}
}
