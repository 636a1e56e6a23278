/*
 * Base file data type that holds file references as strings; the sound and script file types reuse
 * its cast and change the label and initial value.
 */
package de.galvimex.starface.module.core.model.dataType;

public class FileType extends ObjectType
{

	public FileType()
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

		// Any non-string input, null included, becomes an empty string, which also matches the
		// initial value.
		return "";

	}

	@Override
	public boolean isCastAllowed(IDataType targetType)
	{
		// No extra targets: by ObjectType's rule a file type may be cast only to its own class or
		// a superclass.
		return super.isCastAllowed(targetType);
	}

	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.file";
	}

	@Override
	public String getValueByValueInitValue()
	{
		return "";
	}
}
