package com.elrimex.sensorapi;

/**
 * 1. Scan for sensors available
 * 2. Resturn a list of sensor IDs + RSSIs found
 * 3. Establish a connection to all selected IDs
 * 4. Possibilities to return to scan view (bluetooth settings) -> connection to sensors must be terminated
 * 5. After all sensors are connected enable orientation notification (set enable bit in all sensors)
 * 6. Possibitlies to stop (disconnect all) sensors and return to previous view + restart at 5.
 *
 * - State Machine & Buffers & Queue, Threading lists
 */
public final class Constants {

	/**
	 * onLeScan records only devices whose advertisement lists this 128-bit service UUID.
	 */
	public final static String AWINDA_SERVICE_UUID = "e8a68b2a-b616-45c0-b8d0-d9ddf447731e";
	
	// Service Devinition UUID for "Dis service"
	final static String DEVICE_INFORMATION_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";

	// Characteristic UUIDs for "Dis service"
	final static String SERIAL_NUMBER_CHARACTERISTIC_UUID = "00002a25-0000-1000-8000-00805f9b34fb";
	/**
	 * Like the other 0000xxxx-0000-1000-8000-00805f9b34fb values, this is a 16-bit Bluetooth SIG
	 * UUID expanded with the base UUID.
	 */
	final static String FIRMWARE_REVISION_CHARACTERISTIC_UUID = "00002a26-0000-1000-8000-00805f9b34fb";

	final static String AWINDA_ORIENTATION_CHARACTERISTIC_UUID = "cf54bf43-3d66-4666-8fd3-7df5788b73c1";


	final static String AWINDA_VELOCITY_CHARACTERISTIC_UUID = "1a431fae-e870-485a-aba3-89b3b525c570";

	//////////////////////////////////////////////
	// Battery Service & Charactersitics

	// Service
	final static String BATTERY_SERVICE_UUID = "0000180f-0000-1000-8000-00805f9b34fb";

	// Characteristic
	final static String BATTERY_LEVEL_CHARACTERISTIC_UUID = "00002a19-0000-1000-8000-00805f9b34fb";

	//////////////////////////////////////////////
	// Awinda settings & characteristics
	final static String DEVICE_CONFIGURATION_SERVICE_UUID = /*0x[14A1893F-9B14-4B60-A530-97A302993374]*/"14a1893f-9b14-4b60-a530-97a302993374";

	final static String LOCAL_NAME_CHARACTERISTIC_UUID = /*0x[69A53FBA-F69C-454B-9B3B-FD8D33128DAD]*/"69a53fba-f69c-454b-9b3b-fd8d33128dad";

	final static String LED_STATE_CHARACTERISTIC_UUID = /*0x[EE5159FE-4A05-4AAB-833D-9F88B5A42B48]*/"ee5159fe-4a05-4aab-833d-9f88b5a42b48";

	final static String SELFTEST_REPORT_CHARACTERISTIC_UUID = /*0x[5E8236B8-B94D-4A65-8B9F-2DDAA6D69BB7]*/"5e8236b8-b94d-4a65-8b9f-2ddaa6d69bb7";

	final static String HEADING_REDEF_CHARACTERISTIC_UUID = /*0x[4EC79FB8-88BF-4392-84EC-A0475823F8FB]*/"4ec79fb8-88bf-4392-84ec-a0475823f8fb";

	// Other Constants
    public static final String  CHANGE_NOTIFICATION_DESCRIPTOR = /*0x2902*/"00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * Reason codes passed to onDisconnected; disconnectedReasonToString maps each to the text
	 * below it, and any other code to a generic text.
	 */
	final static int DISCONNECTION_REASON_CODE_DISCONNECT_WAS_CALLED = 1;
	final static String DISCONNECT_REASON_CODE_DISCONNECT_WAS_CALLED = "Disconnected: disconnect was called";

	final static int DISCONNECTION_REASON_CODE_UNKNOWN = 2;
	final static String DISCONNECTION_REASON_CODE_UNKNOWN_TEXT = "Disconnected: unknown";

	/**
	 * Scan length in milliseconds, used as the Timer delay in scanForSensors.
	 */
	public static final int BLE_SCAN_TIMEOUT = 750;

}
