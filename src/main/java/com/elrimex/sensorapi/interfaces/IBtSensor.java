/*
 * Sensor contract that combines readable sensor state and GATT connection access with calls for
 * forced shutdown.
 */
package com.elrimex.sensorapi.interfaces;

public interface IBtSensor extends ISensor, IBtTaskHandlerClient {
	void forceDisablingVelocity();

	void forceDisablingOrientation();

	void forceDisconnect(); 
}
