/*
 * Returns the input string without its final character, delegating entirely to StringUtils.chop.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function( description = "Removes the last character from a text string. Does nothing to empty strings." )
public class Chop implements IBaseExecutable
{	
	@InputVar( label = "Text", description = "The input string." )
	public String text;
	
	@OutputVar( label = "Result", description = "New string from the input without the last character." )
	public String result;
	
	@Override
	public void execute( IRuntimeEnvironment context ) throws Exception
	{
		// chop treats a trailing \r\n as one character, so "abc\r\n" becomes "abc" while "abc"
		// becomes "ab"; null stays null and an empty string stays empty.
		this.result = StringUtils.chop( this.text );
	}
}
