/*
 * Call channel data type that holds channel values as strings; any non-string input, null
 * included, casts to an empty string.
 */
package de.galvimex.starface.module.core.model.dataType;

public class CallChannelType extends ObjectType
{

	public CallChannelType()
	{
		// default Konstruktor
	}

	@Override
	public Object cast(Object input)
	{
		if(input != null && input instanceof String)
		{
			return input;
		}
		return "";
	}

	@Override
	public boolean isCastAllowed(IDataType targetType)
	{
		// Casting to StringType is allowed in addition to ObjectType's subclass rule.
		return targetType instanceof StringType || super.isCastAllowed(targetType);
	}
}
