package de.galvimex.starface.module.core.model.dataType;

/**
 * Ein DBKey ist eine eindeutige Ganzzahl und wird
 * von einem StarFace Account erwartet.
 */
public abstract class StarfaceDBKeyType extends NumberType
{
	@Override
	public Object cast(final Object input)
	{
		// Uses the NumberType rules, so a text key parses as Double: "42" gives 42.0, and null
		// gives 0.
		return NumberType.castToNumber(input);
	}

	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.starfaceKey";
	}
}
