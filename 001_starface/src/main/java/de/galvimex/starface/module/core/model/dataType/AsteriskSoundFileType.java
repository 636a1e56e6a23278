/*
 * File data type that keeps FileType's string-only cast but gives holders a null initial value
 * instead of an empty string.
 */
package de.galvimex.starface.module.core.model.dataType;

/**
 * Datentyp für Asterisk-Soundfiles.
 */
public class AsteriskSoundFileType extends FileType
{
	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.asteriskSoundFile";
	}

	@Override
	public String getValueByValueInitValue()
	{
		return null;
	}
}
