/*
 * Models a public number block as exit code, country code, area code, trunk number and an optional
 * suffix range, built on NumberBlock's range handling. parseExternalNumberBlocks reads the
 * comma-separated "exit/country/area/trunk/start/end" form that toString writes, and the two
 * formatting getters build display strings from the parts. matchNumber strips the dialled number
 * prefix by prefix and passes the leftover suffix to NumberBlock.matchNumber, which checks it
 * against the numeric range.
 */
package de.galvimex.starface.persistence.connector.federation;

import com.google.common.base.Objects;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.Range;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ExternalNumberBlock extends NumberBlock {

	private static final long serialVersionUID = 852235230773724486L;

	/**
	 * Only the last two fields may be empty, and find() is unanchored, so text around a matching
	 * "a/b/c/d/e/f" is ignored.
	 */
	private static final Pattern PARSE_PATTERN = Pattern.compile("([\\d]+)/([\\d]+)/([\\d]+)/([\\d]+)/([\\d]*)/([\\d]*)");
	
	
	private final String exitCode;
	private final String areaCode;
	private final String countryCode;
	private final String trunkNumber;

	public ExternalNumberBlock(String exitCode, String countryCode, String areaCode, String trunkNumber, String rangeStart, String rangeEnd) {
		// The single extension is always null here, so inherited matching and equality work on the
		// range fields.
		super(rangeStart, rangeEnd, null);

		this.exitCode = exitCode;
		this.countryCode = countryCode;
		this.areaCode = areaCode;
		this.trunkNumber = trunkNumber;
	}

	@Override
	public String toString() {
		return String.join("/", exitCode, countryCode, areaCode, trunkNumber, rangeStart, rangeEnd);
	}

	/**
	 * Builds "area trunk start-end", e.g. area "30", trunk "1234" and range "10"-"19" give "30
	 * 1234 10-19"; the area is dropped when empty, the range when either bound is blank, and an
	 * empty trunk gives "".
	 */
	public String getPhoneNumbersWithLocalPrefix() {
		String extPhoneNumbers = trunkNumber;
		if (StringUtils.isEmpty(extPhoneNumbers)) {
			return "";
		}
		if (StringUtils.isNotBlank(rangeStart) && StringUtils.isNotBlank(rangeEnd)) {
			extPhoneNumbers = extPhoneNumbers + " " + rangeStart + "-" + rangeEnd;
		}

		if (StringUtils.isNotEmpty(areaCode)) {
			return areaCode + " " + extPhoneNumbers;
		}

		return extPhoneNumbers;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getTrunkNumber() {
		return trunkNumber;
	}

	@Override
	public boolean equals(Object o) {
		if (!super.equals(o)) {
			return false;
		}

		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		ExternalNumberBlock that = (ExternalNumberBlock) o;
		return Objects.equal(getAreaCode(), that.getAreaCode()) &&
				Objects.equal(exitCode, that.exitCode) &&
				Objects.equal(countryCode, that.countryCode) &&
				Objects.equal(trunkNumber, that.trunkNumber);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(super.hashCode(), getExitCode(), getCountryCode(), getAreaCode(), getTrunkNumber());
	}

	@Override
	public Collection<String> getNumbers() {
		// A block without a full range lists no numbers, even though matchNumber accepts its bare
		// trunk.
		if (StringUtils.isBlank(rangeEnd) || StringUtils.isBlank(rangeStart)) {
			return Collections.emptyList();
		}
		final BigInteger start = new BigInteger(rangeStart);
		final BigInteger end = new BigInteger(rangeEnd);
		// Bounds are ordered so a reversed range still works; each suffix is appended to the
		// trunk, so "1234" with "10"-"12" gives "123410", "123411", "123412", and leading zeros of
		// a suffix are lost.
		Collection<BigInteger> suffixes = ContiguousSet.create(Range.closed(start.min(end), start.max(end)),
				DiscreteDomain.bigIntegers());
		return suffixes.stream()
				.map(suffix -> trunkNumber + suffix.toString())
				.collect(Collectors.toList());
	}

	@Override
	public boolean matchNumber(String extension) {
		// E.g. "+4930123415" with exit "00", country "49", area "30" and trunk "1234" becomes
		// "004930123415", then "30123415", then "123415" and finally "15", which the range
		// "10"-"19" accepts.
		if (extension.startsWith("+")) {
			extension = StringUtils.replaceOnce(extension, "+", exitCode);
		}
		if (!extension.startsWith(exitCode))
			{
				return false;
			}

		if (!extension.startsWith(exitCode+countryCode))
			{
				return false;
			}

		extension = StringUtils.substringAfter(extension, exitCode+countryCode);
		if (!extension.startsWith(areaCode))
			{
				return false;
			}

		extension = StringUtils.substringAfter(extension, areaCode);
		if (!extension.startsWith(trunkNumber))
			{
				return false;
			}

		extension = StringUtils.substringAfter(extension, trunkNumber);

		// With a range the leftover suffix must be non-blank and in range; without one, only the
		// exact trunk number matches.
		if (StringUtils.isNotBlank(rangeStart) && StringUtils.isNotBlank(rangeEnd))
			{
				if (StringUtils.isBlank(extension))
					{
						return false;
					}

				return super.matchNumber(extension);
			}
		else
			{
				if (StringUtils.isBlank(extension))
					{
						return true;
					}


				return false;
			}
	}

	public String getAreaCode() {
		return areaCode;
	}

	public static List<ExternalNumberBlock> parseExternalNumberBlocks(String text) {
		ArrayList<ExternalNumberBlock> ret = new ArrayList<>();
		if (StringUtils.isBlank(text)) {
			return ret;
		}
		// Parts that do not fit the pattern are dropped silently, so the list can be shorter than
		// the number of parts.
		final String[] split = text.split(",");

		for (String part : split) {
			ExternalNumberBlock nb = parseSingle(part);
			if (nb != null) {
				ret.add(nb);
			}
		}

		return ret;
	}

	private static ExternalNumberBlock parseSingle(String text) {
		if (StringUtils.isBlank(text)) {
			return null;
		}
		final Matcher m = PARSE_PATTERN.matcher(text);
		if (!m.find())
			{
				return null;
			}
		return new ExternalNumberBlock(m.group(1), m.group(2), m.group(3), m.group(4), m.group(5), m.group(6));
	}

	public String getExitCode() {
		return exitCode;
	}

	/**
	 * Adds "+country " in front when a country code is set, e.g. "+49 30 1234 10-19"; otherwise
	 * the local form is returned unchanged.
	 */
	public String getPhoneNumberWithNationalPrefix() {
		final String phoneNumbersWithLocalPrefix = getPhoneNumbersWithLocalPrefix();
		if (StringUtils.isNotBlank(countryCode) && StringUtils.isNotBlank(phoneNumbersWithLocalPrefix)
				&& StringUtils.isNotBlank(countryCode)) {
			return '+' + countryCode + ' ' + phoneNumbersWithLocalPrefix;
		} else {
			return phoneNumbersWithLocalPrefix;
		}
	}
}
