/*
 * Contract for the component that queues Bluetooth tasks and clears them all or per sensor
 * identifier. It also receives the GATT callbacks that finish each kind of task.
 */
package com.elrimex.sensorapi.interfaces;

import android.bluetooth.BluetoothGattCharacteristic;

public interface IBtTaskHandler {

	void enqueuTask(IBtTask task);

	void removeAllTasks();
	
	void removeAllTasksForId(String identifier);

	void handleSensorConnectionChanged(ISensor sensor);
	void handleServicesDiscovered(ISensor sensor);
	void handleTaskCharacteristicRead(ISensor sensor, BluetoothGattCharacteristic characteristic);
	void handleTaskCharacteristicWritten(ISensor sensor, BluetoothGattCharacteristic characteristic);
	void handleTaskCharacteristicNotificationChanged(ISensor sensor, BluetoothGattCharacteristic characteristic);
	void handleOnRssiRead(ISensor sensor);
}
