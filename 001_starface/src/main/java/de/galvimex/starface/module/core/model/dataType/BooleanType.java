/*
 * Boolean data type that maps any input to a non-null Boolean, offers true and false as literals
 * and starts holders at "false".
 */
package de.galvimex.starface.module.core.model.dataType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class BooleanType extends SimpleType
{
	/**
	 * Literal keys for display; each carries the string form used when the literal is written into
	 * Java, XML or DB values.
	 */
	public enum Literals
	{
		TRUE("true"),
		FALSE("false");

		private final String value;

		Literals(final String value)
		{
			this.value = value;
		}

		public final String getValue()
		{
			return this.value;
		}
	}

	private static final Set<Class<?>> CLASSES = Set.of(Boolean.class, Boolean.TYPE);

	public BooleanType()
	{
		// nichts zu tun
	}

	@Override
	public Object cast(Object input)
	{
		return castToBoolean(input);
	}

	/**
	 * Null input and unrecognised text both give FALSE, so callers never get null back.
	 */
	public static Boolean castToBoolean(Object input)
	{

		if(input == null)
		{
			return Boolean.FALSE;
		}

		if(input instanceof Boolean b)
		{
			return b;
		}

		// All whitespace is removed before parsing, so " Yes " becomes "Yes" and reads as TRUE;
		// BooleanUtils accepts words such as true or yes in any case and returns null for others,
		// e.g. "maybe".
		Boolean ret = BooleanUtils.toBooleanObject(org.apache.commons.lang3.StringUtils.deleteWhitespace(input.toString()));

		return ret == null ? Boolean.FALSE : ret;
	}

	@Override
	public Map<Literals, String> getLiterals()
	{
		// A new map is built on each call, so callers may change it without affecting later calls.
		Map<Literals, String> map = new HashMap<Literals, String>();
		map.put(Literals.TRUE, Literals.TRUE.getValue());
		map.put(Literals.FALSE, Literals.FALSE.getValue());
		return map;
	}

	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.boolean";
	}

	@Override
	public String getValueByValueInitValue()
	{
		// The initial value is the string "false", matching castToBoolean's default.
		return Boolean.FALSE.toString();
	}

	@Override
	public Set<Class<?>> getRuntimeClasses()
	{
		return CLASSES;
	}
}
