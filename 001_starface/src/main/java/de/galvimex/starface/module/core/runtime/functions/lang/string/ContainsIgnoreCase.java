/*
 * Reports whether one string occurs inside another regardless of letter case.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function( description = "Searches a string for a particular substring. Case insensitive." )
public class ContainsIgnoreCase implements IBaseExecutable
{	
	@InputVar( label = "Text", description = "The string to search." )
	public String text;
	
	@InputVar( label = "Substring", description = "The substring to look for." )
	public String searchString;
	
	@OutputVar( label = "Found", description = "True if the string contains the substring, false otherwise." )
	public Boolean result;
	
	@Override
	public void execute( IRuntimeEnvironment context ) throws Exception
	{
		// containsIgnoreCase yields false if either argument is null and true for an empty
		// substring in non-null text; "Hello" matches "ELL", whereas the case-sensitive Contains
		// function would not.
		this.result = StringUtils.containsIgnoreCase( this.text, this.searchString );
	}
}
