package de.galvimex.starface.module.core.model.dataType;

/**
 * Eine StarFaceGroup ist ein gültiger StarFace Account für Gruppen und erwartet einen gültigen DBKey.
 */
public class StarfaceGroupType extends StarfaceAccountType
{
	/**
	 * Conversion and casting come from NumberType through StarfaceDBKeyType.
	 */
	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.starfaceGroup";
	}
}
