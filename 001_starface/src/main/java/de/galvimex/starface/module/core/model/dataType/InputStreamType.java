/*
 * Input stream data type: cast keeps only InputStream objects and yields null otherwise, and the
 * attributes forbid cloning and concurrent use of the stream.
 */
package de.galvimex.starface.module.core.model.dataType;

import java.io.InputStream;
import java.util.EnumSet;
import java.util.Set;

public class InputStreamType extends ObjectType
{
	private static final Set<Class<?>> CLASSES = Set.of(InputStream.class);

	public InputStreamType()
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
		// Null input also takes the null branch below; no empty stream is substituted.
		if(input != null && input instanceof InputStream)
		{
			return input;
		}

		return null;
	}

	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.inputStream";
	}

	@Override
	public Set<DataTypeAttribute> getAttributes()
	{
		// CloneRestricted means every holder given this value reads from the same stream object.
		return EnumSet.of(DataTypeAttribute.CloneRestricted, DataTypeAttribute.NotMultithreadSafe);
	}
}
