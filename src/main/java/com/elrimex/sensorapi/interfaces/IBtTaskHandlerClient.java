/*
 * Contract for an object that owns a GATT connection: it connects to a device with a context,
 * disconnects and exposes the GATT handle.
 */
package com.elrimex.sensorapi.interfaces;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

public interface IBtTaskHandlerClient {

	BluetoothGatt getGatt();
	void disconnect();
	void connect(Context context, BluetoothDevice device);
}
