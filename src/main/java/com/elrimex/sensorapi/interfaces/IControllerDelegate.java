/*
 * Callbacks to a listener for a connection, a disconnection with error number and message, a
 * failed connection, and newly discovered devices given as identifier and signal-strength pairs.
 */
package com.elrimex.sensorapi.interfaces;

import com.elrimex.sensorapi.IdRssiPair;

import java.util.ArrayList;

public interface IControllerDelegate {
	
	void onConnected(String address);
	void onPeripheralDiscovered(ArrayList<IdRssiPair> updatedDevices);
	void onDisconnected(String address, int errorNumber, String errorMessage);
	void onSensorFailedToConnect(String address);
}
