/*
 * Checks how OrientationSet and VelocitySet decode a sample, which is four or three float slots
 * followed by a 3-byte little-endian timestamp and one status-flag byte. It also checks that an
 * update hands out new Quaternion and Vector3 objects and leaves the ones already returned
 * unchanged.
 */
package com.elrimex.sensorapi;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SampleSetTest {

	/**
	 * The float slots stay zero and the tail follows them; for example, sample(3, 1, 2, 3, 1)
	 * gives 16 bytes whose last four are 1, 2, 3, 1.
	 */
	private static byte[] sample(int values, int... tail) {
		byte[] data = new byte[values * 4 + tail.length];
		for (int i = 0; i < tail.length; i++) {
			data[values * 4 + i] = (byte) tail[i];
		}
		return data;
	}

	@Test
	public void timestampIsThreeLittleEndianBytesAndStatusFlagsKeepTheirBits() {
		OrientationSet orientation = new OrientationSet();
		VelocitySet velocity = new VelocitySet();
		// Each row holds three timestamp bytes, the flags, and the expected timestamp. For
		// example, 01 02 03 gives 0x030201, and 0x80 in the top byte gives 0x800000 with no sign
		// extension. The flag byte 0x80 must come back as 128.
		int[][] cases = {{0x01, 0x02, 0x03, 0x01, 0x030201}, {0xff, 0xff, 0xff, 0x80, 0xffffff}, {0x00, 0x00, 0x80, 0x06, 0x800000}};
		for (int[] c : cases) {
			orientation.update(sample(4, c[0], c[1], c[2], c[3]));
			velocity.update(sample(3, c[0], c[1], c[2], c[3]));
			assertEquals(c[4], orientation.getTimestamp());
			assertEquals(c[3], orientation.getStatusFlags());
			assertEquals(c[4], velocity.getTimestamp());
			assertEquals(c[3], velocity.getStatusFlags());
		}
	}

	@Test
	public void anUpdateLeavesTheOrientationAndVelocityAlreadyReturnedAsTheyWere() {
		OrientationSet orientation = new OrientationSet();
		VelocitySet velocity = new VelocitySet();
		Quaternion q = orientation.getOrientation();
		Vector3 v = velocity.getVelocity();
		byte[] data = sample(4, 0, 0, 0, 0);
		data[6] = (byte) 0x80;
		data[7] = 0x3f; // the second float, 1.0
		orientation.update(data);
		// Velocity gets only the first 16 bytes: three floats, then the timestamp and the flags.
		velocity.update(Arrays.copyOf(data, 16));
		// q and v were fetched before the updates and still hold the starting values: w 1, x 0, y
		// 0.
		assertEquals(1f, q.getW(), 0f);
		assertEquals(0f, q.getX(), 0f);
		assertEquals(0f, v.getY(), 0f);
		assertEquals(1f, orientation.getOrientation().getX(), 0f);
		assertEquals(1f, velocity.getVelocity().getY(), 0f);
	}
}
