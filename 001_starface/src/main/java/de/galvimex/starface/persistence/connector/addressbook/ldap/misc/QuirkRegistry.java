package de.galvimex.starface.persistence.connector.addressbook.ldap.misc;

import de.galvimex.starface.helpers.ldap.integrations.quirks.MissingMetaVersionAttributeQuirk;
import de.galvimex.starface.helpers.ldap.integrations.quirks.Quirk;
import de.galvimex.starface.helpers.ldap.integrations.quirks.RootDSEQuirk;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Quirks are grouped by quirk type. The lists are copy-on-write, so iteration during
 * applyQuirksFor is not affected by concurrent additions.
 */
public class QuirkRegistry {

	private final Map<Class<? extends Quirk>, List<? extends Quirk>> ldapQuirks = new ConcurrentHashMap<>();

	/**
	 * Calling this again replaces the RootDSEQuirk list with a fresh one, so entries do not pile
	 * up.
	 */
	public void registerQuirks() {
		CopyOnWriteArrayList<Quirk> detectorQuirks = new CopyOnWriteArrayList<>();
		ldapQuirks.put(RootDSEQuirk.class, detectorQuirks);

		detectorQuirks.add(new MissingMetaVersionAttributeQuirk());
	}

	/**
	 * Returns the list of quirks of type assigned to quirkClass.
	 *
	 * @param quirkClass of the Quirks.
	 * @return List of quirks.
	 */
	public <T extends Quirk> List<T> getQuirksFor(Class<T> quirkClass) {
		@SuppressWarnings("unchecked")
		List<T> quirks = (List<T>) ldapQuirks.get(quirkClass);
		if (quirks == null) {
			// Unknown quirk types yield an empty list, which makes applyQuirksFor a no-op.
			return Collections.emptyList();
		}
		return quirks;
	}

	/**
	 * Apply the quirk on the list of quirks of type assigned to quirkClass.
	 *
	 * @param quirkClass of the Quirks.
	 * @param quirkConsumer called on every quirk.
	 */
	public <T extends Quirk> void applyQuirksFor(Class<T> quirkClass, Consumer<T> quirkConsumer) {
		getQuirksFor(quirkClass).forEach(quirkConsumer);
	}
}
