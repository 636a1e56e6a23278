/*
 * Script file data type that reuses FileType's string cast, with its own label key and a null
 * initial value.
 */
package de.galvimex.starface.module.core.model.dataType;

/**
 * Datentyp für Skriptdateien.
 */
public class ShellScriptFileType extends FileType
{
	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.shellscript";
	}

	@Override
	public String getValueByValueInitValue()
	{
		return null;
	}
}
