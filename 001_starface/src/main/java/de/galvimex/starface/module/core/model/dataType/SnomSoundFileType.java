/*
 * Snom sound file data type: FileType's string cast, its own label key, and null instead of an
 * empty-string initial value.
 */
package de.galvimex.starface.module.core.model.dataType;

/**
 * Datentyp für Snom-Soundfiles.
 */
public class SnomSoundFileType extends FileType
{
	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.snomSound";
	}

	@Override
	public String getValueByValueInitValue()
	{
		return null;
	}
}
