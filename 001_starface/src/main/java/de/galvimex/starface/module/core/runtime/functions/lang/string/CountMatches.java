/*
 * Counts occurrences of a substring in a string by delegating to StringUtils.countMatches and
 * boxing the count into an Integer.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function( description = "Counts how many times a substring occurs in a string. An empty string input returns 0." )
public class CountMatches implements IBaseExecutable
{
	@InputVar( label = "Text", description = "The string to check, may be null." )
	public String text;

	@InputVar( label = "Substring", description = "The substring to count, may be null." )
	public String searchString;

	@OutputVar( label = "Count", description = "The number of occurrences. Zero if either string is null." )
	public Integer result;

	@Override
	public void execute( IRuntimeEnvironment context ) throws Exception
	{
		// Matches do not overlap, because the search resumes after each hit: "aaaa" with "aa"
		// gives 2, not 3; a null or empty text or substring gives 0.
		this.result = StringUtils.countMatches( this.text, this.searchString );
	}
}
