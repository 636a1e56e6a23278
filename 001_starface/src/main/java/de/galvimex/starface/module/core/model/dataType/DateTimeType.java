/*
 * Date-time data type whose values are stored as numbers: cast delegates to
 * NumberType.castToNumber, so null or blank input becomes 0.
 */
package de.galvimex.starface.module.core.model.dataType;

public class DateTimeType extends ObjectType
{

	public DateTimeType()
	{
		// default Konstruktor
	}

	@Override
	public Object cast(Object input)
	{
		return NumberType.castToNumber(input);
	}

	@Override
	public boolean isCastAllowed(IDataType targetType)
	{
		// Number and string types are allowed as targets besides ObjectType's rule, matching the
		// numeric storage.
		return super.isCastAllowed(targetType) || targetType instanceof NumberType || targetType instanceof StringType;
	}

	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.variable.dateTime";
	}
}
