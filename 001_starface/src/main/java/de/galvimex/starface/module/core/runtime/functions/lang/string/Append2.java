/*
 * Concatenates a list of strings with no separator into result.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.List;

@Function( description = "Concatenates text fragments and returns the combined string."
		 , name = "Append" )
public class Append2 implements IBaseExecutable
{
	@InputVar( label = "Strings", description = "Text fragments to concatenate." , type = VariableType.STRING )
	public List<String> strings;
	
	/**
	 * Starts as the empty string so a null or empty list yields "" rather than null.
	 */
	@OutputVar( label = "Result", description = "Concatenated strings." )
	public String result = "";

	@Override
	public void execute( IRuntimeEnvironment context ) throws Exception
	{
		if( this.strings == null || this.strings.isEmpty() ) return;
		// String.join adds nothing between elements, so ["a", "b", "c"] gives "abc"; a null
		// element appears as the text "null".
		this.result = String.join( "", this.strings );
	}
}
