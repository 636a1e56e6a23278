package de.galvimex.starface.util.comparator;

import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.util.Comparator;

/**
 * Orders phone numbers by one of their written forms.
 */
public final class PhoneNumberComparator implements Comparator<PhoneNumberBeanLite> {

	/**
	 * Orders by the number with national prefix, e.g. "0721 1234" before "089 5678"; numbers
	 * without one come first.
	 */
	public static final PhoneNumberComparator WITH_NATIONALPREFIX = new PhoneNumberComparator();

	private final Comparator<String> order = Comparator.nullsFirst(Comparator.naturalOrder());

	private PhoneNumberComparator() {
	}

	@Override
	public int compare(PhoneNumberBeanLite n1, PhoneNumberBeanLite n2) {
		return order.compare(n1.getPhoneNumberWithNationalPrefix(), n2.getPhoneNumberWithNationalPrefix());
	}
}
