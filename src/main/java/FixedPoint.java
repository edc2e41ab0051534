/**
 * Fixed point math helpers.
 */
public abstract class FixedPoint
{
	/**
	 * With 24 fraction bits, 1.0 is 16777216 and 0.5 is 8388608.
	 */
	private static int FRACTION_BITS = 24;
	
	private static long FIXED_ONE = 
			(long) 1 << FRACTION_BITS;
	
	/** The mask that can be used to tell if a number is an integer. */
	private static long FRACTION_MASK = FRACTION_BITS < 64 ?
			FIXED_ONE - 1 : -1;
	
	/**
	 * Rounds half away from zero, so 1.5 gives 2 and -1.5 gives -2.
	 */
	public static long fromFixed(long value)
	{
		if (value < 0)
		{
			return (-(addHalf(-value) >> FRACTION_BITS));
		}
		else
		{
			return (addHalf(value) >> FRACTION_BITS);
		}
	}
	
	public static long toFixed(long value)
	{
		return (value << FRACTION_BITS);
	}
	
	private static long addHalf(long value)
	{
		// The divisor has no fraction bits, so this is (5 << 24) / 10, which is 0.5.
		long half = divide(
				(long) 5 << FRACTION_BITS,
				(long) 10 << FRACTION_BITS);
		
		if (value < 0)
		{
			return (value + (-half));
		}
		else
		{
			return (value + half);
		}
	}
	
	/**
	 * A zero divisor takes the integer path and throws ArithmeticException. Integer divisors
	 * truncate toward zero.
	 */
	public static long divide(long fixedNum1, long fixedNum2)
	{
		boolean negative;
		int shift = FRACTION_BITS;
		
		if (fixedNum2 == FIXED_ONE)
		{
			return (fixedNum1);
		}
		else if ((fixedNum2 & FRACTION_MASK) == 0)
		{
			// this is a mini optimization for dividing by integers.
			
			return (fixedNum1
					/ (fixedNum2 >> shift));
		}
		else
		{
			negative = (fixedNum1 < 0 && fixedNum2 > 0)
					|| (fixedNum1 > 0 && fixedNum2 < 0);
			
			if (fixedNum1 < 0)
			{
				fixedNum1 = -fixedNum1;
			}
			
			if (fixedNum2 < 0)
			{
				fixedNum2 = -fixedNum2;
			}
			
			// The while loop shifts the dividend and divisor
			// right until the larger of them can be shifted left
			// by 'shift' bits without overflowing.
			
			while ((fixedNum1 < fixedNum2 ? fixedNum2 : fixedNum1) 
					>= ((long) 1) << (63 - shift))
			{
				// note that we already know the signs.
				
				fixedNum1 >>= 1;
				fixedNum2 >>= 1;
				shift--;
			}
			
			// Multiply dividend by 2^shift (this is equivalent to shifting
			// it left). We then complete the division using regular long
			// division.
			
			long result =
					(fixedNum1 << shift) / fixedNum2;
			
			// Restore the scale of the bits the loop dropped. Their low-order precision is lost.
			result <<= (FixedPoint.FRACTION_BITS - shift);
			
			if (negative)
			{
				return (-result);
			}
			else
			{
				return (result);
			}
		}
	}
}
