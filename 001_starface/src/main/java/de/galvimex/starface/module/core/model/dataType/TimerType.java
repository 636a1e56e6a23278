/*
 * Timer data type that holds timer values as strings; non-string input, null included, casts to an
 * empty string.
 */
package de.galvimex.starface.module.core.model.dataType;

public class TimerType extends ObjectType
{

	public TimerType()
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
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.timer";
	}

}
