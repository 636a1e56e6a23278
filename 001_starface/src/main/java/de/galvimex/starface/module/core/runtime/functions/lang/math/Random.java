/*
 * Produces a pseudo-random double from Math.random, optionally scaled by an upper bound.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.math;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function( description = "Returns a random floating point number between zero and an upper bound." )
public class Random implements IBaseExecutable
{
	@InputVar(label = "Upper bound", description = "The upper bound for the random value (exclusive).")
	public Double range;
	
	@OutputVar( label = "Result", description = "The value of the random number." )
	public Double result;

	@Override
	public void execute( IRuntimeEnvironment context ) throws Exception
	{
		double ret = Math.random();
		// A null or zero bound falls back to the raw draw in [0, 1); otherwise the draw is
		// multiplied, so bound 10 and draw 0.25 give 2.5, and a negative bound gives values in
		// (bound, 0].
		if( this.range != null && this.range != 0 )
			this.result = ret * this.range;
		else
			this.result = ret;
	}
}
