/*
 * Queued task that asks a sensor to discover its GATT services, allowed ten seconds and two
 * retries at above-normal priority.
 */
package com.elrimex.sensorapi.btTask;

import com.elrimex.sensorapi.interfaces.IBtSensor;
import com.elrimex.sensorapi.interfaces.IBtTask;

public class DiscoverServicesTask extends BtTask {
	public static final int TIMEOUT = 10000;
	public static final int RETRIES = 2;
	public static final int PRIORITY = BtTask.PRIORITY_ABOVE_NORMAL;

	public DiscoverServicesTask(IBtSensor sensor) {
		super(sensor, TIMEOUT, RETRIES, PRIORITY);
	}
	
	@Override
	public boolean equals(IBtTask task) {
		boolean result = false;
		if (task instanceof DiscoverServicesTask) {
			DiscoverServicesTask btTask = (DiscoverServicesTask) task;
			// Any two discovery tasks for the same sensor identifier count as equal.
			result = btTask.getSensor().getIdentifier().equals(getSensor().getIdentifier());
		}
		return result;
	}
}
