/*
 * Checks that every character of a string belongs to a given set of valid characters, returning a
 * Boolean.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function( description = "Checks whether a string contains only the "
		+ "specified characters. The input character set "
		+ "only needs to be a subset of the valid character set. An empty input string always returns true." )
public class ContainsOnly implements IBaseExecutable
{	
	@InputVar( label = "Text", description = "The string to check. May be null." )
	public String text;
	
	@InputVar( label = "Valid chars", description = "A string of valid characters. May be null." )
	public String chars;
	
	@OutputVar( label = "Result", description = "True if the string consists of valid characters and is non-null." )
	public Boolean result;
	
	@Override
	public void execute( IRuntimeEnvironment context ) throws Exception
	{
		// A null text or null chars gives false, an empty text gives true even with an empty set,
		// and otherwise each character must occur in chars: "aab" with "abc" is true, "abz" false.
		this.result = StringUtils.containsOnly( this.text, this.chars );
	}
}
