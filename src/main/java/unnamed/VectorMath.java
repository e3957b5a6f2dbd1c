package unnamed;

/** Vector helpers on 2- and 3-element 16.16 vectors */

public final class VectorMath {
	
	/** Length of a vector */
	public static int length(int[] v) {
		int sum = 0;
		for (int i = 0; i < v.length; i++)
			sum += (int)((long)v[i] * v[i] >> 16);
		return FixedMath.sqrt(sum);
	}
	
	/** Writes src scaled to unit length into dst and returns the length before scaling */
	public static int normalize(int[] dst, int[] src) {
		int len = length(src);
		// A zero vector leaves dst as it was and returns 0.
		if (len != 0) {
			for (int i = 0; i < src.length; i++)
				dst[i] = (int)(((long)src[i] << 16) / len);
		}
		return len;
	}
}
