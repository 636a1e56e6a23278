package de.galvimex.starface.module.core.model.dataType;

/**
 * Ein StarFaceUser ist ein gültiger StarFace Account für Benutzer und erwartet einen gültigen DBKey.
 */
public class StarfaceUserType extends StarfaceAccountType
{
	/**
	 * Conversion and casting come from NumberType through StarfaceDBKeyType.
	 */
	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.starfaceUser";

	}
}
