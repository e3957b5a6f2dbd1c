package unnamed;

/** 16.16 fixed point helpers. Angles run a full turn in 1 << 24 units. */

public final class FixedMath {
	
	/** Converts a decimal string such as "-4.95" to 16.16 */
	public static int parse(String s) {
		// The cast rounds toward zero.
		return (int)(Double.parseDouble(s) * 65536.0);
	}
	
	/** Sine of an angle (a full turn is 1 << 24), as 16.16 */
	public static int sin(int angle) {
		// A full turn of 1 << 24 maps to 2π, so 1 << 22, a quarter turn, gives 65536.
		return (int)(Math.sin(angle * (2.0 * Math.PI / (1 << 24))) * 65536.0);
	}
	
	/** Square root of a 16.16 value, as 16.16. Negative values give 0. */
	public static int sqrt(int value) {
		if (value <= 0)
			return 0;
		
		// The value is shifted up 16 so that the integer root comes out in 16.16. For example, 4.0
		// = 262144 gives n = 1 << 34 and a root of 131072 = 2.0.
		long n = (long)value << 16;
		long root = 0;
		long bit = 1L << 62;
		
		// The bit starts at the highest power of four not above n.
		while (bit > n)
			bit >>= 2;
		
		while (bit != 0) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			}
			else
				root >>= 1;
			bit >>= 2;
		}
		return (int)root;
	}
}
