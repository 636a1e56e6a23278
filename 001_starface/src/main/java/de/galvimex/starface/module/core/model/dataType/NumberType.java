/*
 * Number data type plus shared numeric conversion: castToNumber turns arbitrary input into a
 * Number, and castToSubclass narrows a Number to a concrete wrapper or primitive class.
 * DateTimeType and the StarFace key types reuse castToNumber for their casts.
 */
package de.galvimex.starface.module.core.model.dataType;

import de.galvimex.commons.util.ListUtil;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class NumberType extends SimpleType
{
	private static final Set<Class<?>> CLASSES = Set.of(
		Long.class, Long.TYPE,
		Integer.class, Integer.TYPE,
		Short.class, Short.TYPE,
		Byte.class, Byte.TYPE,
		Double.class, Double.TYPE,
		Float.class, Float.TYPE,
		Number.class
		);

	public NumberType()
	{
		// nichts zu tun
	}

	@Override
	public Object cast(Object input)
	{
		return castToNumber(input);
	}

	public static Number castToNumber(Object input)
	{

		// Null and blank text give Integer 0; the check uses toString, so an empty list ("[]") is
		// not blank and goes on to the list branch.
		if(input == null || StringUtils.isBlank(input.toString()))
		{
			return 0;
		}

		if(input instanceof Number n)
		{
			return n;
		}

		if(input instanceof Boolean)
		{
			// Booleans map to Integer 1 for true and 0 for false.
			return ((Boolean)input) ? 1 : 0;
		}

		if(input instanceof List<?>)
		{
			// A list is converted through the element ListUtil.get returns for index 0, by these
			// same rules.
			return NumberType.castToNumber(ListUtil.get((List<?>) input, 0));
		}

		try
		{
			// Text is parsed as double after all whitespace is removed, so "1 234.5" gives 1234.5
			// and "42" gives Double 42.0; unparsable text such as "12abc" falls back to Integer 0
			// instead of failing.
			return Double.parseDouble(StringUtils.deleteWhitespace(input.toString()));
		}
		catch(NumberFormatException e)
		{
			// fallback used
		}

		//TODO: Exception werfen

		return 0;
	}

	/**
	 * value must not be null, since getClass is called first. A value already of the target class
	 * is returned unchanged; otherwise each wrapper/primitive pair is checked and the matching
	 * conversion applied, e.g. Double 3.7 to Integer.TYPE gives 3, truncated. Any other target,
	 * such as BigDecimal, throws ClassCastException.
	 */
	public static Number castToSubclass(Number value, Class<? extends Number> targetClass)
	{

		// Primitive targets never pass this check, because Integer.TYPE is not assignable from
		// Integer.class; the branches below handle them and return the result boxed.
		if(targetClass.isAssignableFrom(value.getClass()))
		{
			return value;
		}

		if(targetClass.equals(Double.class) || targetClass.equals(Double.TYPE))
		{
			return value.doubleValue();
		}

		if(targetClass.equals(Float.class) || targetClass.equals(Float.TYPE))
		{
			return value.floatValue();
		}

		if(targetClass.equals(Long.class) || targetClass.equals(Long.TYPE))
		{
			return value.longValue();
		}

		if(targetClass.equals(Integer.class) || targetClass.equals(Integer.TYPE))
		{
			return value.intValue();
		}

		if(targetClass.equals(Short.class) || targetClass.equals(Short.TYPE))
		{
			return value.shortValue();
		}

		if(targetClass.equals(Byte.class) || targetClass.equals(Byte.TYPE))
		{
			return value.byteValue();
		}

		throw new ClassCastException("Unable to cast " + value.getClass() + " to " + targetClass);
	}

	@Override
	public String getValueByValueInitValue()
	{
		// The initial value "0" matches castToNumber's fallback.
		return "0";
	}

	@Override
	public Set<Class<?>> getRuntimeClasses()
	{
		return CLASSES;
	}

	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.number";
	}
}
