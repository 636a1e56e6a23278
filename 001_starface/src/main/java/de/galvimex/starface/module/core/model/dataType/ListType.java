/*
 * List data type whose cast always yields a List: lists pass through, while null or any other
 * value becomes a new empty ArrayList.
 */
package de.galvimex.starface.module.core.model.dataType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class ListType extends ObjectType
{
	private static final Set<Class<?>> CLASSES = Set.of(List.class);

	public ListType()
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
		if(input == null)
		{
			// A new ArrayList is made per call, so two null casts never share one list.
			return new ArrayList<>();
		}
		if(input instanceof List<?>)
		{
			// The same list instance is returned, not a copy, so changes made through it show in
			// the original list.
			return input;
		}

		// andere Werte werden nicht übernommen, es entsteht eine leere Liste
		ArrayList<Object> ret = new ArrayList<>();

		return ret;
	}

	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.list";
	}

	@Override
	public Set<DataTypeAttribute> getAttributes()
	{
		// Lists are flagged NotMultithreadSafe but not CloneRestricted, unlike the stream and
		// connection types.
		return EnumSet.of(DataTypeAttribute.NotMultithreadSafe);
	}
}
