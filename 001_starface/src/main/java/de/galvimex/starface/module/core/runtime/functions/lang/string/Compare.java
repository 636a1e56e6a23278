/*
 * Orders two strings by UTF-16 code unit values with String.compareTo, extending it so that null
 * inputs get a defined result instead of an exception.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function( description = "Compares two strings lexicographically. "
					  + "The comparison is based on the Unicode value of each character in the strings." )
public class Compare implements IBaseExecutable
{	
	@InputVar( label = "First string", description = "The first string." )
	public String string1;
	
	@InputVar( label = "Second string", description = "The second string." )
	public String string2;
	
	@OutputVar( label = "Result"
			  , description = "A number whose sign indicates the order of the strings. "
			  			    + "Negative means the first string precedes the second one. "
			  			    + "Positive means the second string precedes the first one. "
			  			    + "Zero means both strings are equal." )
	public int result;
	
	@Override
	public void execute( IRuntimeEnvironment context ) throws Exception
	{
		// Null sorts before any non-null string and two nulls compare equal, giving 0, -1 or 1 in
		// these branches.
		if( this.string1 == null && this.string2 == null )
		{
			this.result = 0; // both null
			return;
		}
		
		if( this.string1 == null )
		{
			this.result = -1;
			return;
		}
		
		if( this.string2 == null )
		{
			this.result = 1;
			return;
		}
		
		// compareTo returns the difference of the first differing chars or else of the lengths:
		// "apple" vs "apricot" gives 'p' minus 'r' = -2, "ab" vs "abc" gives -1, and "Z" sorts
		// before "a".
		this.result = this.string1.compareTo( this.string2 );
	}
}
