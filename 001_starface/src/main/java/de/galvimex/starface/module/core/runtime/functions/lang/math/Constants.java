/*
 * Returns the double value of Pi or Euler's number depending on the selected enum constant,
 * written to constantValue by a switch in execute.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.math;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function( description = "Returns a mathematical constant." )
public class Constants implements IBaseExecutable
{	
	public enum CONSTANT
	{
		/** Ratio of the circumference of a circle to its diameter */
		PI,
		/** Base of natural logarithms */
		E
	}
	
	@InputVar( label = "Constant", description = "The constant to use.", valueByReferenceAllowed = false )
	public CONSTANT constant = CONSTANT.PI;
	
	@OutputVar( label = "Value", description = "The value of the chosen constant." )
	public double constantValue;
	
	@Override
	public void execute( IRuntimeEnvironment context ) throws Exception
	{
		switch( this.constant )
		{
			case PI:
				this.constantValue = Math.PI;
				break;
			case E:
				this.constantValue = Math.E;
				break;
			// Unreachable while both constants have cases; a constant added without a case would
			// leave constantValue at its previous value, 0.0 initially.
			default:
				break;
		}
	}
}
