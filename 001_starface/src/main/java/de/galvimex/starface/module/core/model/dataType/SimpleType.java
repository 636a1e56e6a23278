/*
 * Base for scalar types: number, string and boolean may be converted into one another, on top of
 * ObjectType's subclass rule.
 */
package de.galvimex.starface.module.core.model.dataType;

public class SimpleType extends ObjectType
{

	public SimpleType()
	{
		// nichts zu tun
	}

	@Override
	public boolean isCastAllowed(IDataType targetType)
	{
		// A null target is rejected here, before the superclass would call getClass on it.
		if(targetType == null)
		{
			return false;
		}
		return
			targetType instanceof NumberType ||
			targetType instanceof StringType ||
			targetType instanceof BooleanType ||
			super.isCastAllowed(targetType);
	}

	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.simple";
	}
}
