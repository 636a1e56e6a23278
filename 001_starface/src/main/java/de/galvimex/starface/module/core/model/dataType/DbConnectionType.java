/*
 * JDBC connection data type: only java.sql.Connection objects survive the cast, and the attributes
 * mark values as shared and not for concurrent use.
 */
package de.galvimex.starface.module.core.model.dataType;

import java.sql.Connection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Datentyp für JDBC-Connection.
 */
public class DbConnectionType extends ObjectType
{
	private static final Set<Class<?>> CLASSES = Set.of(Connection.class);

	@Override
	public Set<Class<?>> getRuntimeClasses()
	{
		return CLASSES;
	}

	@Override
	public Object cast(Object input)
	{
		if(input != null && input instanceof Connection)
		{
			return input;
		}
		// Null and any non-connection input both give null; no default value is produced.
		return null;
	}

	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.dbConnection";
	}

	@Override
	public Set<DataTypeAttribute> getAttributes()
	{
		// With CloneRestricted, every holder given this value refers to the same connection
		// object; a new EnumSet is returned on each call.
		return EnumSet.of(DataTypeAttribute.CloneRestricted, DataTypeAttribute.NotMultithreadSafe);
	}
}
