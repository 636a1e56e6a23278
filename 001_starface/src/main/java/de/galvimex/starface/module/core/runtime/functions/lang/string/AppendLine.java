/*
 * Joins a list of strings with a line feed between each pair into result.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.List;

@Function( name = "AppendLine"
		 , description = "Concatenates several text fragments, each separated by a new line." )
public class AppendLine implements IBaseExecutable
{
	@InputVar( label = "Lines", description = "Text lines to append.", type = VariableType.STRING )
	public List<String> strings;
	
	/**
	 * Initialised to the empty string so a null or empty list produces "" instead of null.
	 */
	@OutputVar( label = "Result", description = "The concatenated lines." )
	public String result = "";

	@Override
	public void execute( IRuntimeEnvironment context ) throws Exception
	{
		if( this.strings == null || this.strings.isEmpty() ) return;
		// Only a single \n goes between elements, with none at the end: ["a", "b"] gives "a\nb", a
		// one-element list returns that element, and null elements become "null".
		this.result = String.join( "\n", this.strings );
	}
}
