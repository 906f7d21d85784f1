/*
 * Contract for a queued Bluetooth operation: target sensor, timeout, priority, retry countdown and
 * task equality.
 */
package com.elrimex.sensorapi.interfaces;

public interface IBtTask {

	IBtSensor getSensor();

	int getTimeout();

	int getPriority();

	boolean decrementRetryCount();
	
	/**
	 * Takes an IBtTask, so it overloads Object.equals and is not what collections call.
	 */
	boolean equals(IBtTask task);
}
