/*
 * Map data type whose cast always yields a Map: maps pass through as the same instance, and
 * anything else, null included, becomes a new empty HashMap.
 */
package de.galvimex.starface.module.core.model.dataType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * DataType für eine Map-Variable
 *
 */
public class MapType extends ObjectType
{
	private static final Set<Class<?>> CLASSES = Set.of(Map.class);

	public MapType()
	{
		// Default Konstruktor
	}

	@Override
	public Set<Class<?>> getRuntimeClasses()
	{
		return CLASSES;
	}

	@Override
	public Object cast(Object input)
	{
		if(input != null && input instanceof Map<?, ?>)
		{
			return input;
		}
		else
		{
			// Non-map input such as a string or list is dropped, not converted; e.g. "a=1" gives
			// an empty map.
			return new HashMap<>();
		}
	}

	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.map";
	}

	@Override
	public Set<DataTypeAttribute> getAttributes()
	{
		// Flagged NotMultithreadSafe only, so maps are not CloneRestricted like the stream types.
		return EnumSet.of(DataTypeAttribute.NotMultithreadSafe);
	}
}
