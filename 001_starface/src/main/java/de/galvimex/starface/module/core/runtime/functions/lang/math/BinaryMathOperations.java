/*
 * Applies one of eight two-argument operations, picked by the operand enum, to two doubles and
 * stores the outcome in result; execute is a single switch with no validation of the inputs.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.math;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function( description = "Math operation with two arguments.", name = "Math-2" )
public class BinaryMathOperations implements IBaseExecutable
{
	public enum OPERAND
	{
		  Add
		, Subtract
		, Multiply
		, Divide
		, Minimum
		, Maximum
		, RaiseToPower
		, Modulo
	}
	
	@InputVar( label = "Operator", description = "The binary operator to use.", valueByReferenceAllowed = false )
	public OPERAND operand = OPERAND.Add;
	
	@InputVar( label = "Operand 1", description = "The first operand." )
	public double a;
	
	@InputVar( label = "Operand 2", description = "The second operand." )
	public double b;
	
	@OutputVar( label = "Result", description = "The result of the operation." )
	public double result;
	
	@Override
	public void execute( IRuntimeEnvironment context ) throws Exception
	{
		switch( this.operand )
		{
			case Add:
				this.result = this.a + this.b;
				break;
			case Subtract:
				this.result = this.a - this.b;
				break;
			case Multiply:
				this.result = this.a * this.b;
				break;
			case Divide:
				// Floating-point division never throws: 1 / 0 gives Infinity and 0 / 0 gives NaN.
				this.result = this.a / this.b;
				break;
			case Minimum:
				this.result = Math.min( this.a, this.b );
				break;
			case Maximum:
				this.result = Math.max( this.a, this.b );
				break;
			case RaiseToPower:
				// Math.pow follows IEEE rules, so a negative base with a fractional exponent, such
				// as -8 raised to 0.5, gives NaN.
				this.result = Math.pow( this.a, this.b );
				break;
			case Modulo:
				// The remainder takes the sign of the dividend: -7 % 3 gives -1.0, and a zero
				// divisor gives NaN.
				this.result = this.a % this.b;
				break;
			default:
				break;
		}
	}
}
