/*
 * Queued task that reads a sensor's signal strength, with a two-second timeout, normal priority
 * and no retries.
 */
package com.elrimex.sensorapi.btTask;

import com.elrimex.sensorapi.interfaces.IBtSensor;
import com.elrimex.sensorapi.interfaces.IBtTask;

public class ReadRssiTask extends BtTask {
	public static final int TIMEOUT = 2000;
	public static final int RETRIES = 0;
	public static final int PRIORITY = BtTask.PRIORITY_NORMAL;

	public ReadRssiTask(IBtSensor sensor) {
		super(sensor, TIMEOUT, RETRIES, PRIORITY);
	}
	
	@Override
	public boolean equals(IBtTask task) {
		boolean result = false;
		if (task instanceof ReadRssiTask) {
			ReadRssiTask btTask = (ReadRssiTask) task;
			// Any RSSI read for a sensor with the same identifier counts as equal.
			result = btTask.getSensor().getIdentifier().equals(getSensor().getIdentifier());
		}
		return result;
	}
}
