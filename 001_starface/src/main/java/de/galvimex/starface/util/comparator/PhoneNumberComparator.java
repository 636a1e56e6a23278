package de.galvimex.starface.util.comparator;

import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.util.Comparator;
import java.util.List;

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

	/**
	 * @return the order for a list of numbers: by the number with national prefix, which orders
	 *         internal and external numbers alike
	 */
	public static Comparator<PhoneNumberBeanLite> getComparator(List<? extends PhoneNumberBeanLite> numbers) {
		return WITH_NATIONALPREFIX;
	}

	@Override
	public int compare(PhoneNumberBeanLite n1, PhoneNumberBeanLite n2) {
		return order.compare(n1.getPhoneNumberWithNationalPrefix(), n2.getPhoneNumberWithNationalPrefix());
	}
}
