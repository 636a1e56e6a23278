/*
 * Output stream data type: cast keeps only OutputStream objects and yields null otherwise, and the
 * attributes forbid cloning and concurrent use.
 */
package de.galvimex.starface.module.core.model.dataType;

import java.io.OutputStream;
import java.util.EnumSet;
import java.util.Set;

public class OutputStreamType extends ObjectType
{
	private static final Set<Class<?>> CLASSES = Set.of(OutputStream.class);

	public OutputStreamType()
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
		if(input != null && input instanceof OutputStream)
		{
			return input;
		}

		// Null and non-stream input both give null; no default stream is created.
		return null;
	}

	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.outputStream";
	}

	@Override
	public Set<DataTypeAttribute> getAttributes()
	{
		// With CloneRestricted, every holder given this value writes to the same stream object.
		return EnumSet.of(DataTypeAttribute.CloneRestricted, DataTypeAttribute.NotMultithreadSafe);
	}
}
