package com.elrimex.sensorapi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SampleSetTest {

	private static byte[] sample(int values, int... tail) {
		byte[] data = new byte[values * 4 + tail.length];
		for (int i = 0; i < tail.length; i++) {
			data[values * 4 + i] = (byte) tail[i];
		}
		return data;
	}

	@Test
	public void timestampIsThreeLittleEndianBytesAndStatusFlagBitsAreReversed() {
		OrientationSet orientation = new OrientationSet();
		VelocitySet velocity = new VelocitySet();
		int[][] cases = {{0x01, 0x02, 0x03, 0x01, 0x030201, 0x80}, {0xff, 0xff, 0xff, 0x80, 0xffffff, 0x01}, {0x00, 0x00, 0x80, 0x06, 0x800000, 0x60}};
		for (int[] c : cases) {
			orientation.update(sample(4, c[0], c[1], c[2], c[3]));
			velocity.update(sample(3, c[0], c[1], c[2], c[3]));
			assertEquals(c[4], orientation.getTimestamp());
			assertEquals(c[5], orientation.getStatusFlags());
			assertEquals(c[4], velocity.getTimestamp());
			assertEquals(c[5], velocity.getStatusFlags());
		}
	}
}
