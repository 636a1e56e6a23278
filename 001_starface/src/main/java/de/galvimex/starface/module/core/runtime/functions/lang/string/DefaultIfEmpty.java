/*
 * Passes the input string through unchanged unless it is empty, in which case the default string
 * becomes the result.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function( description = "Returns either the passed text string "
		+ "or, in case that string is empty, a default string." )
public class DefaultIfEmpty implements IBaseExecutable
{
	@InputVar( label = "Text", description = "The string to check." )
	public String text;

	@InputVar( label = "Default string"
			 , description = "The default string to return if the input string is empty." )
	public String defaultStr;

	@OutputVar( label = "Result", description = "The passed text or the default string." )
	public String result;

	@Override
	public void execute( IRuntimeEnvironment context ) throws Exception
	{
		// Only null and "" count as empty, so "  " is returned as is; the default itself may be
		// null, making result null too.
		this.result = StringUtils.defaultIfEmpty( this.text, this.defaultStr );
	}
}
