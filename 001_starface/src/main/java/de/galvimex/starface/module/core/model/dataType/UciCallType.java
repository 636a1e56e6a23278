/*
 * UCI call data type: cast keeps only UCI Call objects and returns null for anything else, and the
 * attributes forbid cloning and concurrent use.
 */
package de.galvimex.starface.module.core.model.dataType;

import de.starface.integration.uci.java.v30.types.Call;

import java.util.EnumSet;
import java.util.Set;

public class UciCallType extends ObjectType
{
	private static final Set<Class<?>> CLASSES = Set.of(Call.class);

	public UciCallType()
	{
		// default Konstruktor
	}

	@Override
	public Set<Class<?>> getRuntimeClasses()
	{
		return CLASSES;
	}

	@Override
	public Object cast(Object input)
	{
		if(input != null && input instanceof Call)
		{
			return input;
		}

		// Null or any non-Call input, for example a call id string, gives null.
		return null;
	}

	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.uciCallType";
	}

	@Override
	public Set<DataTypeAttribute> getAttributes()
	{
		// CloneRestricted makes all holders given this value share one Call object.
		return EnumSet.of(DataTypeAttribute.CloneRestricted, DataTypeAttribute.NotMultithreadSafe);
	}
}
