/*
 * Read and write view of one sensor's identity, status and settings. It also exposes the velocity
 * and orientation streams, each both as a parsed set and as raw bytes, with switches for whether
 * each stream is broadcast.
 */
package com.elrimex.sensorapi.interfaces;

import com.elrimex.sensorapi.OrientationSet;
import com.elrimex.sensorapi.VelocitySet;

public interface ISensor {

	String getBtName();

	void setBtName(String name);

	void enableExtraOutput(boolean enable);

	boolean getBroadcastingVelocity();
	void setBroadcastingVelocity(boolean enable);
	boolean getBroadcastingOrientation();
	void setBroadcastingOrientation(boolean enable);

	void setHeadingScenario(byte scenario);

	void setBlinkingPattern(byte pattern);	

	byte getHeadingScenario();

	String getFirmwareVersion();

	String getIdentifier();

	String getSerialNumber();

	byte getBlinkingPattern();

	int getBatteryLevel();

	int getRssiValue();

	int getSelfTestReport();

	OrientationSet getOrientationSet();
	byte[] getOrientationRawData();

	VelocitySet getVelocitySet();
	byte[] getVelocityRawData();

	boolean isConnected();
}
