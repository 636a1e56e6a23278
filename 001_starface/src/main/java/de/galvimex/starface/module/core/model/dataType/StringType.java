/*
 * String data type whose static toString turns any input into text and backs cast; targets may be
 * the other simple types, plain FileType or call channel types.
 */
package de.galvimex.starface.module.core.model.dataType;

import java.util.List;
import java.util.Set;

/**
 * Datentyp für Zeichenketten.
 */
public class StringType extends SimpleType
{

	/**
	 * Initialisiere neuen Datentyp
	 */
	public StringType()
	{
		// nichts zu tun
	}

	@Override
	public boolean isCastAllowed(IDataType targetType)
	{
		if (super.isCastAllowed(targetType))
		{
			return true;
		}

		// Exact class match: FileType itself is accepted, but its sound and script file subclasses
		// are not.
		if(targetType.getClass().equals(FileType.class))
		{
			return true;
		}

		// instanceof also admits any subclass of CallChannelType.
		if(targetType instanceof CallChannelType)
		{
			return true;
		}

		return false;
	}


	@Override
	public Object cast(final Object input)
	{
		return toString(input);
	}

	public static String toString(final Object input)
	{

		if(input == null)
		{
			// Null gives an empty string, the same as the initial value.
			return "";
		}

		// Whole-valued floating numbers lose their fraction: 3.0 gives "3", while 3.5 falls
		// through and gives "3.5".
		if (input instanceof Double || input instanceof Float)
		{
			double val = ((Number) input).doubleValue();
			if(val % 1 == 0)
			{
				return Long.toString((long)val);
			}
		}

		// A non-empty list converts through its first element, recursively; an empty list falls
		// through to List.toString and gives "[]".
		if(input instanceof List<?> list && !list.isEmpty())
		{
			return toString(list.get(0));
		}

		return input.toString();
	}

	@Override
	public String getValueByValueInitValue()
	{
		return "";
	}

	@Override
	public Set<Class<?>> getRuntimeClasses()
	{
		return CLASSES;
	}

	private static final Set<Class<?>> CLASSES = Set.of(String.class);

	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.string";
	}
}
