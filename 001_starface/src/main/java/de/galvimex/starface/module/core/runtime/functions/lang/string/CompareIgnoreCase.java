/*
 * Compares two strings case-insensitively with String.compareToIgnoreCase and reports the
 * sign-bearing result as a Double, with fixed results for null inputs.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.string;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function( description = "Compares two strings lexicographically, ignoring case. "
					   + "The comparison is based on the Unicode value of each character in the strings" )
public class CompareIgnoreCase implements IBaseExecutable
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
	public Double result;
	
	@Override
	public void execute( IRuntimeEnvironment context ) throws Exception
	{		
		// Null precedes any non-null string and two nulls are equal, so these branches give 0.0,
		// -1.0 or 1.0.
		if( this.string1 == null && this.string2 == null )
		{
			this.result = 0.0; // both null
			return;
		}
		
		if( this.string1 == null )
		{
			this.result = -1.0;
			return;
		}
		
		if( this.string2 == null )
		{
			this.result = 1.0;
			return;
		}
		
		// Characters are compared after case folding, so "Apple" vs "apple" gives 0 and "abc" vs
		// "ABD" gives -1; the int is widened to double only because result is a Double.
		this.result = (double) this.string1.compareToIgnoreCase( this.string2 );
	}
}
