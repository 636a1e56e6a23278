/*
 * Generic data type and base of all types here: cast returns input unchanged, with no runtime
 * classes or literals, a null initial value and no attributes. Subclasses override these pieces,
 * and isCastAllowed holds the shared rule they fall back on via super.
 */
package de.galvimex.starface.module.core.model.dataType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Diese Klasse stellt den allgemeinen Datentyp dar, der für nicht spezifizierte Varibalen und insbesondere für Objekte vom Typ Object genutzt wird.
 */
public class ObjectType implements IDataType
{
	private static final Set<Class<?>> CLASSES = Collections.emptySet();


	public ObjectType()
	{
		// Default-Konstruktor
	}

	@Override
	public Object cast(final Object input)
	{
		return input;
	}

	@Override
	public String getValueByValueInitValue()
	{
		return null;
	}

	@Override
	public boolean isCastAllowed(final IDataType targetType)
	{
		// True when this type is the target's class or a subclass of it, e.g. StringType to
		// SimpleType or ObjectType; targetType must not be null.
		if(targetType.getClass().isAssignableFrom(this.getClass()))
		{
			return true;
		}
		// Only a plain ObjectType, not a subclass, may be cast to any target.
		if(this.getClass().equals(ObjectType.class))
		{
			return true;
		}

		return false;
	}

	@Override
	public Set<Class<?>> getRuntimeClasses()
	{
		return CLASSES;
	}

	@Override
	public Map<?, String> getLiterals()
	{
		return Collections.emptyMap();
	}

	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.object";
	}

	@Override
	public Set<DataTypeAttribute> getAttributes()
	{
		// A new empty EnumSet is returned on each call, so each caller gets its own mutable set.
		return EnumSet.noneOf(DataTypeAttribute.class);
	}
}
