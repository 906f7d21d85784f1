/*
 * Queued task that writes a byte array to one GATT characteristic of a sensor, with a two-second
 * timeout, two retries and normal priority.
 */
package com.elrimex.sensorapi.btTask;

import android.bluetooth.BluetoothGattCharacteristic;

import com.elrimex.sensorapi.interfaces.IBtSensor;
import com.elrimex.sensorapi.interfaces.IBtTask;

public class WriteCharacteristicBtTask extends BtTask {
	public static final int TIMEOUT = 2000;
	public static final int RETRIES = 2;
	public static final int PRIORITY = BtTask.PRIORITY_NORMAL;
	
	BluetoothGattCharacteristic characteristic;
	
	private byte[] data;
	public byte[] getData() {
		return data;
	}
	
	public BluetoothGattCharacteristic getCharacteristic() {
		return characteristic;
	}

	public WriteCharacteristicBtTask(BluetoothGattCharacteristic characteristic, byte[] data, IBtSensor sensor) {		
		super(sensor, TIMEOUT, RETRIES, PRIORITY);
		// The array reference is stored as given, so changes the caller makes before the write
		// runs end up in the written data.
		this.data = data;
		this.characteristic = characteristic;
	}

	/**
	 * Each write stays distinct even when two tasks carry identical bytes for the same
	 * characteristic.
	 */
	@Override
	public boolean equals(IBtTask task) {
		// return true only if the references are identical
		return task == this;
	}
}
