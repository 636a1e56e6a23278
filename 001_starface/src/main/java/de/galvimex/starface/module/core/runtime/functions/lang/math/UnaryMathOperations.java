package de.galvimex.starface.module.core.runtime.functions.lang.math;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function( description = "Math operation with one argument.", name = "Math-1" )
public class UnaryMathOperations implements IBaseExecutable
{
	public enum OPERAND
	{
		  Absolute /** Returns the absolute (non-negative) value of an argument. */
		, Acos     /** Returns the arc-cosine of a value, in the range of [0.0, PI]. */
		, Asin     /** Returns the arc-sine of a value, in the range of [-PI/2, PI/2]. */
		, Atan     /** Returns the arc-tangent of a value, in the range of [-PI/2, PI/2]. */
		, Cos      /** Returns the cosine of an angle, in the range of [-1, 1]. */
		, Cosh     /** Returns the hyperbolic cosine of an angle, in the range of [1, Infinity]. */
		, Decrement
		, LogE     /** Returns the natural logarithm (base e) */
		, Log10    /** Returns the base 10 logarithm */
		, Increment
		, Round    /** Returns the closest whole number */
		, Sin      /** Returns the sine of an angle, in the range of [-1, 1]. */
		, Sinh     /** Returns the hyperbolic sine of an angle, in the range of [-Infinity, Infinity]. */
		, Tan      /** Returns the tangent of an angle, in the range of [-Infinity, Infinity]. */
		, Tanh     /** Returns the hyperbolic tangent of an angle, in the range of [-1, 1]. */
		, SquareRoot
		, CubeRoot
	}
	
	@InputVar(label = "Operator", description = "The unary operator to use.", valueByReferenceAllowed = false)
	public OPERAND operand = OPERAND.Absolute;
	
	@InputVar( label = "Operand", description = "The operand to use." )
	public Double a;
	
	@OutputVar( label = "Result", description = "The result of the operation." )
	public Double result;

	@Override
	public void execute( IRuntimeEnvironment context ) throws Exception
	{
		// A null operand throws NullPointerException when unboxed, whichever operator is chosen.
		switch( this.operand )
		{
			case Absolute:
				this.result = Math.abs( this.a.doubleValue() );
				break;
			// Inputs outside [-1, 1] give NaN for Acos and Asin.
			case Acos:
				this.result = Math.acos( this.a );
				break;
			case Asin:
				this.result = Math.asin( this.a );
				break;
			case Atan:
				this.result = Math.atan( this.a );
				break;
			// Trigonometric operators take and return angles in radians.
			case Cos:
				this.result = Math.cos( this.a );
				break;
			case Cosh:
				this.result = Math.cosh( this.a );
				break;
			case Decrement:
				this.result = this.a - 1;
				break;
			// Logarithms of 0 give -Infinity, and logarithms of negative numbers give NaN.
			case LogE:
				this.result = Math.log( this.a );
				break;
			case Log10:
				this.result = Math.log10( this.a );
				break;
			case Increment:
				this.result = this.a + 1;
				break;
			case Round:
				// Halves round up, so 2.5 gives 3.0 and -2.5 gives -2.0.
				this.result = (double) Math.round( a.doubleValue() );
				break;
			case Sin:
				this.result = Math.sin( a );
				break;
			case Sinh:
				this.result = Math.sinh( a );
				break;
			case Tan:
				this.result = Math.tan( a );
				break;
			case Tanh:
				this.result = Math.tanh( a );
				break;
			case SquareRoot:
				// A negative operand gives NaN.
				this.result = Math.sqrt( a );
				break;
			case CubeRoot:
				// Negative input is allowed, so the cube root of -8 gives -2.0.
				this.result = Math.cbrt( a );
				break;
			// Reached only for an operator without a case, which leaves the result unchanged.
			default:
				break;
		}
	}
}
