/*
 * Queued Bluetooth task that switches value notifications on or off for one GATT characteristic of
 * a sensor, with a one-second timeout and two retries. The base task holds the sensor, timeout,
 * retries and priority, and this class adds the characteristic and the target state.
 */
package com.elrimex.sensorapi.btTask;

import android.bluetooth.BluetoothGattCharacteristic;

import com.elrimex.sensorapi.interfaces.IBtSensor;
import com.elrimex.sensorapi.interfaces.IBtTask;

public class ChangeNotificationBtTask extends BtTask {
	public static final int DREFAULT_PRIORITY = BtTask.PRIORITY_BELOW_NORMAL;
	public static final int HIGHER_PRIORITY = BtTask.PRIORITY_HIGHEST;
	public static final int TIMEOUT = 1000;
	public static final int RETRIES = 2;
	BluetoothGattCharacteristic characteristic;
	public BluetoothGattCharacteristic getCharacteristic() {
		return characteristic;
	}

	boolean enable;
	public boolean isEnabled() {
		return enable;
	}

	public ChangeNotificationBtTask(BluetoothGattCharacteristic characteristic, boolean enable, IBtSensor sensor, boolean highPriority) {
		// The highPriority flag selects the top priority instead of the below-normal default, and
		// the three-argument constructor passes false.
		super(sensor, TIMEOUT, RETRIES, highPriority ? HIGHER_PRIORITY : DREFAULT_PRIORITY);
		this.characteristic = characteristic;
		this.enable = enable;
	}

	public ChangeNotificationBtTask(BluetoothGattCharacteristic characteristic, boolean enable, IBtSensor sensor) {
		this(characteristic, enable, sensor, false);
	}

	@Override
	public boolean equals(IBtTask task) {
		boolean result = false;
		if (task instanceof ChangeNotificationBtTask) {
			
			ChangeNotificationBtTask btTask = (ChangeNotificationBtTask) task;
			
			// Tasks match only when sensor identifier, characteristic UUID text and enable flag
			// all agree, so enabling and disabling the same characteristic stay distinct tasks.
			result = btTask.getSensor().getIdentifier().equals(getSensor().getIdentifier()) &&
					btTask.getCharacteristic().getUuid().toString().equals(getCharacteristic().getUuid().toString()) &&
					btTask.isEnabled() == enable;
		}
		return result;
	}
}
