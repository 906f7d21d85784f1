/*
 * Queued task that reads one GATT characteristic of a sensor, with a two-second timeout, two
 * retries and normal priority.
 */
package com.elrimex.sensorapi.btTask;

import android.bluetooth.BluetoothGattCharacteristic;

import com.elrimex.sensorapi.interfaces.IBtSensor;
import com.elrimex.sensorapi.interfaces.IBtTask;

public class ReadCharacteristicBtTask extends BtTask {
	public static final int TIMEOUT = 2000;
	public static final int RETRIES = 2;
	public static final int PRIORITY = BtTask.PRIORITY_NORMAL;
	
	BluetoothGattCharacteristic characteristic;
	public BluetoothGattCharacteristic getCharacteristic() {
		return characteristic;
	}

	public ReadCharacteristicBtTask(BluetoothGattCharacteristic characteristic, IBtSensor sensor) {		
		super(sensor, TIMEOUT, RETRIES, PRIORITY);
		this.characteristic = characteristic;
	}

	/**
	 * Two reads of the same characteristic on the same sensor are still different tasks here,
	 * because each instance equals only itself.
	 */
	@Override
	public boolean equals(IBtTask task) {
		
		// return true only if the references are identical
		return task == this;
	}
}
