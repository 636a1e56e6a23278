/*
 * Checks that a string shares no character with a given set of characters and returns the answer
 * as a Boolean.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function( description = "Checks whether a text string does not contain any of the specified characters. "
		+ "An empty string (\"\") as either parameter always returns true." )
public class ContainsNone implements IBaseExecutable
{	
	@InputVar( label = "Text", description = "The string to check." )
	public String text;
	
	@InputVar( label = "Invalid chars", description = "A string of invalid characters." )
	public String chars;
	
	@OutputVar( label = "Result", description = "True if the text contains none of the invalid characters." )
	public Boolean result;
	
	@Override
	public void execute( IRuntimeEnvironment context ) throws Exception
	{
		// Each character of chars is tested separately, not as a substring: "abc" with "xyz" gives
		// true, with "cx" false; a null text or null chars also gives true.
		this.result = StringUtils.containsNone( this.text, this.chars );
	}
}
