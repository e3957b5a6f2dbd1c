/*
 * Checks FixedMath's parsing, sine and square root, VectorMath's length and normalise, and Meter's
 * value against worked 16.16 fixed-point results, where 65536 is 1.0.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Fixed point arithmetic and the meter's value, against known values */

public class MathTest {
	
	@Test
	public void fixedPointParsesDecimalsAndTakesSinesAndRoots() {
		// -4.95 * 65536 is -324403.2, and 0.051 * 65536 is 3342.3. The fraction is dropped in both
		// cases.
		assertEquals(-324403, FixedMath.parse("-4.95"));
		assertEquals(3342, FixedMath.parse("0.051"));
		assertEquals(33 << 16, FixedMath.parse("33"));
		
		// 1 << 22 is used as a quarter turn, so sin at half of it is about 0.7071 * 65536 = 46341,
		// within 1.
		int quarter = 1 << 22;
		assertEquals(0, FixedMath.sin(0));
		assertEquals(65536, FixedMath.sin(quarter));
		assertEquals(46341, FixedMath.sin(quarter / 2), 1);
		assertEquals(-65536, FixedMath.sin(3 * quarter));
		assertEquals(65536, FixedMath.sin(0 + quarter));
		
		assertEquals(2 << 16, FixedMath.sqrt(4 << 16));
		// The root of 2.0 is about 1.41421 * 65536 = 92681.9, kept as 92681. A negative input
		// gives 0.
		assertEquals(92681, FixedMath.sqrt(2 << 16));
		assertEquals(0, FixedMath.sqrt(-1));
	}
	
	@Test
	public void vectorsNormaliseToUnitLengthAndReturnTheirLength() {
		int[] flat = { 3 << 16, 4 << 16 };
		assertEquals(5 << 16, VectorMath.normalize(flat, flat));
		// 3/5 and 4/5 of 65536 are 39321.6 and 52428.8. The fractions are dropped and the result
		// is written back into the same array.
		assertArrayEquals(new int[] { 39321, 52428 }, flat);
		
		int[] solid = { 2 << 16, -1 << 16, 2 << 16 }, unit = new int[3];
		assertEquals(3 << 16, VectorMath.length(solid));
		assertEquals(3 << 16, VectorMath.normalize(unit, solid));
		// 2/3 and -1/3 of 65536 are cut toward zero, to 43690 and -21845.
		assertArrayEquals(new int[] { 43690, -21845, 43690 }, unit);
	}
	
	@Test
	public void theMeterFoldsBackPastFullAndClamps() {
		Meter meter = new Meter();
		meter.range = 200;
		assertEquals(0, meter.currentValue());
		meter.setStartValue(100);
		meter.setValue(150);
		// 0x4000 is a quarter of 65536, the share of the 200 range that 150 covers above the start
		// value of 100.
		assertEquals(0x4000, meter.currentValue());
		meter.setTargetValue(400);
		assertEquals(0x8800, meter.currentValue());
		meter.setTargetValue(600);
		assertEquals(0, meter.currentValue());
		meter.setTargetValue(0);
		assertEquals(0, meter.currentValue());
		meter.finish();
		assertEquals(0x4000, meter.currentValue());
	}
}
