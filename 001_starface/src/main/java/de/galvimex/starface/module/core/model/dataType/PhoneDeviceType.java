package de.galvimex.starface.module.core.model.dataType;

/**
 * Repräsentiert ein mit einem Sip Account verbundenes Telefon, z.B. ein Smartphone
 */
public class PhoneDeviceType extends ObjectType
{

	public PhoneDeviceType()
	{
		// default Konstruktor
	}

	@Override
	public Object cast(Object input)
	{
		// Only strings pass through. Null and other values become an empty string.
		if(input != null && input instanceof String)
		{
			return input;
		}
		return "";
	}

	@Override
	public boolean isCastAllowed(IDataType targetType)
	{
		// Adds no targets beyond ObjectType's rule.
		return super.isCastAllowed(targetType);
	}

}
