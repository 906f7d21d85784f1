/*
 * Decodes a 20-byte sensor packet into a quaternion, a 24-bit timestamp and a status byte. All
 * three are written and read under the lock of the orientation object, so a reader never mixes
 * values from two packets. getOrientation hands out copies.
 */
package com.elrimex.sensorapi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OrientationSet {

	private int timestamp = 0;
	private Quaternion orientation = new Quaternion();
	private int statusFlags = 0;

	public void update(byte[] sensorData) {
		synchronized (orientation) {
			boolean[] statusflagsbooleanarray = new boolean[8];
			
			// The layout is four little-endian floats (w, x, y, z), then three timestamp bytes,
			// then one status byte; a shorter array throws BufferUnderflowException.
			ByteBuffer bb = ByteBuffer.wrap(sensorData);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			float w = bb.getFloat();
			float x = bb.getFloat();
			float y = bb.getFloat();
			float z = bb.getFloat();
			
			orientation.setW(w);
			orientation.setX(x);
			orientation.setY(y);
			orientation.setZ(z);
			
			byte[] timeStampByteArray = new byte[4];
			timeStampByteArray[0] = bb.get();
			timeStampByteArray[1] = bb.get();
			timeStampByteArray[2] = bb.get();
			// A zero high byte makes the timestamp an unsigned 24-bit value, e.g. bytes 0x10,
			// 0x27, 0x00 give 10000.
			timeStampByteArray[3] = 0;
			
			byte statusFlagsByte = bb.get();
			bb = ByteBuffer.wrap(timeStampByteArray);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			timestamp = bb.getInt();
			
			// Bit i goes to index 7 - i, so the array is most significant bit first.
			for(int i = 0; i < 8; i++) {
				statusflagsbooleanarray[7 - i] = ((1 << i) & statusFlagsByte) > 0;
			}
			
			statusFlags = ConvertBooleanArrayToInt(statusflagsbooleanarray);
		}
	}

	/**
	 * Folding the array from the left rebuilds the byte as 0 to 255, e.g. a status byte of 0x81
	 * (-127 signed) gives 129.
	 */
	private int ConvertBooleanArrayToInt(boolean[] statusflagsbooleanarray) {
		int value = 0;
		for(boolean b : statusflagsbooleanarray) {
			value = (value << 1) + (b? 1 : 0);
		}
		return value;
	}
	
	public int getTimestamp() {
		synchronized (orientation) {
			return timestamp;
		}
	}
	
	public Quaternion getOrientation() {
		synchronized (orientation) {
			return new Quaternion(orientation);
		}
	}

	public int getStatusFlags() {
		synchronized (orientation) {
			return statusFlags;
		}
	}
}
