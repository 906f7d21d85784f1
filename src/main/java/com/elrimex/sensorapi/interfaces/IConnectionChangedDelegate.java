/*
 * Callbacks for a connection becoming ready, ending with an error number, or failing to open.
 */
package com.elrimex.sensorapi.interfaces;

public interface IConnectionChangedDelegate {

	void onConnectionReady(String sensorId);
	void onDisconnected(String deviceAddress, int errorNumber);
	void onSensorFailedToConnect(String deviceAddress);
}
