/*
 * Holds either a numeric range of extensions or one literal extension, parsed from and written
 * back to comma-separated text such as "100-199,205". parseInternalNumberBlocks turns each part
 * into a block, encode and toString(Collection) join blocks again with commas, matchNumber tests
 * one number against a block and getNumbers lists every number the block covers. Subclasses reuse
 * the range matching by passing in what is left of a number after their own prefixes.
 */
package de.galvimex.starface.persistence.connector.federation;

import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.StringUtils;

// Immutable
public class NumberBlock implements Serializable {
	/**
	 * Produces the same text as encode, but returns the builder itself instead of a String.
	 */
	public static CharSequence toString(Collection<NumberBlock> blocks) {
		StringBuilder sb = new StringBuilder();
		for (NumberBlock nb : blocks) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(nb.toString());
		}
		return sb;
	}

	/**
	 * Matched with find(), so text around the digits is ignored: "a100-199b" still yields the
	 * range 100-199.
	 */
	private static Pattern INTERNAL_NUMBER_BLOCK = Pattern.compile("(\\d+)-(\\d+)");

	private static final long serialVersionUID = 1L;
	protected final String rangeStart;
	protected final String rangeEnd;
	protected final String singleExten;
	/**
	 * Built lazily from the string bounds and transient, so it is rebuilt after deserialization;
	 * both bounds must be decimal integers or the BigInteger constructor throws.
	 */
	private transient Range rangeValue;

	public static List<NumberBlock> parseInternalNumberBlocks(String text) {
		List<NumberBlock> ret = new ArrayList<>();
		if (StringUtils.isBlank(text)) {
			return ret;
		}
		final String[] split = text.split(",");

		for (String part : split) {
			final NumberBlock nb = parseSingleInternalNumberBlock(part);
			if (nb != null) {
				ret.add(nb);
			}
		}

		return ret;
	}

	private static NumberBlock parseSingleInternalNumberBlock(String text) {
		// Parts without a range are kept trimmed as a single extension.
		Matcher matcher = INTERNAL_NUMBER_BLOCK.matcher(StringUtils.trimToEmpty(text));
		if (matcher.find()) {
			String from = matcher.group(1);
			String to = matcher.group(2);
			// Bounds are kept as the matched text, leading zeros included, which matters for
			// equals and toString.
			return new NumberBlock(from, to, null);
		}
		if (StringUtils.isNotBlank(text)){
			return new NumberBlock (null, null, text.trim());
		}
		return null;
	}

	public NumberBlock(String rangeStart, String rangeEnd, String singleExten) {
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.singleExten = singleExten;
	}

	public Range getNumberRange() {
		if (rangeValue == null) {
			final BigInteger start = new BigInteger(rangeStart);
			final BigInteger end = new BigInteger(rangeEnd);
			rangeValue = Range.of(start, end);
		}

		return rangeValue;
	}

	@Override
	public String toString() {
		// Prints "start-end" only when both bounds are non-blank, otherwise the trimmed single
		// extension.
		if (StringUtils.isNotBlank(rangeStart) && StringUtils.isNotBlank(rangeEnd)) {
			return StringUtils.trimToEmpty(rangeStart) + '-' + StringUtils.trimToEmpty(rangeEnd);
		} else {
			return StringUtils.trimToEmpty(singleExten);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// hashCode and equals compare the raw strings, so "0100-0199" and "100-199" are different
		// blocks although they match the same numbers.
		result = prime * result + ((rangeEnd == null) ? 0 : rangeEnd.hashCode());
		result = prime * result + ((rangeStart == null) ? 0 : rangeStart.hashCode());
		result = prime * result + ((singleExten == null) ? 0 : singleExten.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			{
				return true;
			}
		if (obj == null)
			{
				return false;
			}
		if (getClass() != obj.getClass())
			{
				return false;
			}
		NumberBlock other = (NumberBlock) obj;
		if (rangeEnd == null) {
			if (other.rangeEnd != null)
				{
					return false;
				}
		} else if (!rangeEnd.equals(other.rangeEnd))
			{
				return false;
			}
		if (rangeStart == null) {
			if (other.rangeStart != null)
				{
					return false;
				}
		} else if (!rangeStart.equals(other.rangeStart))
			{
				return false;
			}
		if (singleExten == null) {
			if (other.singleExten != null)
				{
					return false;
				}
		} else if (!singleExten.equals(other.singleExten))
			{
				return false;
			}
		return true;
	}

	public String getRangeStart() {
		return rangeStart;
	}

	public String getRangeEnd() {
		return rangeEnd;
	}

	public String getSingleExten() {
		return singleExten;
	}

	public boolean matchNumber(String extension) {
		// A single extension matches by exact string equality, whereas a range compares
		// numerically, so "0150" is inside "100-199".
		if (StringUtils.isBlank(rangeStart) && StringUtils.isBlank(rangeEnd) && StringUtils.isNotBlank(singleExten)) {
			return singleExten.equals(extension);
		}

		try {
			final BigInteger val = new BigInteger(extension);
			return getNumberRange().contains(val);
		} catch (NumberFormatException e) {
			// A non-numeric extension such as "12a" is reported as no match instead of an error.
			return false;
		}
	}

	public static <T extends NumberBlock> String encode(Collection<T> blocks) {
		StringBuilder sb = new StringBuilder();
		for (NumberBlock nb : blocks) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(nb.toString());
		}
		return sb.toString();
	}

	public Collection<String> getNumbers() {
		// Without range bounds, the block lists its single extension alone, or nothing when that
		// is blank too.
		if (StringUtils.isBlank(rangeEnd) && StringUtils.isBlank(rangeStart)) {
			if (StringUtils.isBlank(singleExten)) {
				return Collections.emptyList();
			} else {
				Collection<String> ret = new ArrayList<>();
				ret.add(singleExten);
				return ret;
			}

		}
		// Guava's closed range requires start <= end, so the bounds are ordered first. Leading zeros drop: "0100"-"0102" gives
		// "100", "101", "102".
		final BigInteger start = new BigInteger(rangeStart);
		final BigInteger end = new BigInteger(rangeEnd);
		Collection<BigInteger> suffixes = ContiguousSet.create(com.google.common.collect.Range.closed(start.min(end), start.max(end)),
				DiscreteDomain.bigIntegers());
		return suffixes.stream()
				.map(BigInteger::toString)
				.collect(Collectors.toList());
	}
}
