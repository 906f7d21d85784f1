/*
 * Tests the Controller end to end on Robolectric's Bluetooth shadows, with AwindaSensorStandIn
 * devices and the DeviceGatt shadow, under which disconnect() completes only on a later looper
 * turn. Each delegate callback is written down as text by a Recorder. Before every test the app is
 * launched, the scan and connect permissions are granted, the adapter is enabled and a new
 * Controller is built. connect() advertises a device and then waits for its "connected" callback.
 * The tests cover radio state, scanning and parsing of advertisements, connecting and failing to
 * connect, disconnections and their reason texts, sample notifications, battery and RSSI updates,
 * and writes of the name, LED state and heading scenario.
 */
package com.elrimex.sensorapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;

import com.elrimex.sensorapi.interfaces.IControllerDelegate;
import com.elrimex.sensorapi.interfaces.ISensor;
import com.elrimex.valedoapp.UnityBridgeTest;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AwindaSensorStandIn.DeviceGatt.class)
public class SensorApiTest {

	/**
	 * The same two addresses are used by BtTaskHandlerTest.
	 */
	static final String A = "00:11:22:33:44:01";
	static final String B = "00:11:22:33:44:02";

	/** The delegate that the Unity scripts hand the Controller, recording each callback. */
	static class Recorder implements IControllerDelegate {
		/**
		 * add and has synchronize on the Recorder, so a callback can be recorded while a wait is
		 * polling.
		 */
		final List<String> heard = new ArrayList<>();

		synchronized void add(String callback) {
			heard.add(callback);
		}

		synchronized boolean has(String callback) {
			return heard.contains(callback);
		}

		public void onConnected(String address) {
			add("connected " + address);
		}

		public void onPeripheralDiscovered(ArrayList<IdRssiPair> devices) {
			// An empty scan result gives just "discovered", which is what the radio test expects.
			StringBuilder list = new StringBuilder("discovered");
			for (IdRssiPair p : devices) {
				list.append(' ').append(p.getId()).append(' ').append(p.getRssi());
			}
			add(list.toString());
		}

		public void onDisconnected(String address, int errorNumber, String errorMessage) {
			add("disconnected " + address + " " + errorNumber + " " + errorMessage);
		}

		public void onSensorFailedToConnect(String address) {
			add("failed " + address);
		}
	}

	final Recorder delegate = new Recorder();
	Controller controller;
	BluetoothAdapter adapter;

	@Before
	public void startApp() throws Exception {
		UnityBridgeTest.launchApp();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		controller = new Controller(UnityPlayer.currentActivity, delegate);
	}

	static AwindaSensorStandIn standIn(String address) {
		// Every device here reports the name "Awinda", battery 80, firmware "1.4.2", five serial
		// bytes and self-test 0. The connect test checks each of these back, with the serial shown
		// as "0A1B-2C3D-4E".
		return new AwindaSensorStandIn(address, "Awinda", 80, "1.4.2", new byte[] {0x0A, 0x1B, 0x2C, 0x3D, 0x4E}, 0);
	}

	AwindaSensorStandIn connect(String address) throws InterruptedException {
		AwindaSensorStandIn sensor = standIn(address);
		// The advertised -55 is also the RSSI that the device's GATT link reports later.
		sensor.advertise(-55);
		controller.connectSensor(address);
		// Fails the test if "connected" is not heard within 5000 ms.
		assertTrue(MainLooper.runUntil(() -> delegate.has("connected " + address), 5000));
		return sensor;
	}

	ISensor connected(String address) {
		for (ISensor s : controller.getConnectedSensors()) {
			if (s.getIdentifier().equals(address)) {
				return s;
			}
		}
		// Returns null when the address is not among the connected sensors.
		return null;
	}

	@Test
	public void radioReadinessAndScanFollowTheAdapter() {
		shadowOf(adapter).setEnabled(false);
		assertFalse(controller.isRadioReady());
		// With the radio off, the empty list must arrive at once, because the next line checks
		// without running the looper.
		controller.scanForSensors();
		assertEquals(Arrays.asList("discovered"), delegate.heard);
		shadowOf(adapter).setEnabled(true);
		assertTrue(controller.isRadioReady());
	}

	@Test
	public void scanReportsTheAwindaSensorsHeardStrongestFirst() throws Exception {
		controller.scanForSensors();
		// A second call while a scan is running must not add a second report; only one callback is
		// expected after 1500 ms.
		controller.scanForSensors();
		standIn(A).advertise(-70);
		standIn(B).advertise(-45);
		AwindaSensorStandIn.advertise(adapter.getRemoteDevice("00:11:22:33:44:03"), -30,
				AwindaSensorStandIn.serviceRecord(0x07, "0000180d-0000-1000-8000-00805f9b34fb"));
		MainLooper.runFor(1500);
		// B at -45 comes before A at -70, and the device with the other service UUID is missing
		// from the list.
		assertEquals(Arrays.asList("discovered " + B + " -45 " + A + " -70"), delegate.heard);
	}

	@Test
	public void advertisementParsingFindsTheServiceOnlyInItsUuidLists() throws Exception {
		// The records are, in order: an AD type 0x06 list, a type 0x07 list, the 0x07 list after a
		// zero-length AD structure, another UUID, the 0x07 list cut short by one byte, and an
		// empty record. Only the first three are expected in the result.
		byte[] awinda06 = AwindaSensorStandIn.serviceRecord(0x06, Constants.AWINDA_SERVICE_UUID);
		byte[] awinda07 = AwindaSensorStandIn.serviceRecord(0x07, Constants.AWINDA_SERVICE_UUID);
		byte[] afterZeroLength = new byte[awinda07.length + 1];
		System.arraycopy(awinda07, 0, afterZeroLength, 1, awinda07.length);
		byte[][] records = {awinda06, awinda07, afterZeroLength,
				AwindaSensorStandIn.serviceRecord(0x07, "0000180d-0000-1000-8000-00805f9b34fb"),
				Arrays.copyOf(awinda07, awinda07.length - 1), new byte[0]};
		controller.scanForSensors();
		for (int i = 0; i < records.length; i++) {
			// Record i comes from address ...:1i with RSSI -40-i; for example, record 2 comes from
			// ...:12 at -42, so the result shows which records were accepted.
			AwindaSensorStandIn.advertise(adapter.getRemoteDevice("00:11:22:33:44:1" + i), -40 - i, records[i]);
		}
		MainLooper.runFor(1500);
		assertEquals(Arrays.asList("discovered 00:11:22:33:44:10 -40 00:11:22:33:44:11 -41 00:11:22:33:44:12 -42"), delegate.heard);
	}

	@Test
	public void connectSensorReadsTheSensorThenReportsItConnected() throws Exception {
		AwindaSensorStandIn standIn = connect(A);
		// Connecting an address that is already connected gives no second callback and leaves the
		// device with a single BluetoothGatt.
		controller.connectSensor(A);
		MainLooper.runFor(200);
		assertEquals(Arrays.asList("connected " + A), delegate.heard);
		assertEquals(1, shadowOf(standIn.device).getBluetoothGatts().size());
		assertTrue(controller.isSensorConnected(A));
		ISensor s = connected(A);
		assertEquals("Awinda", s.getBtName());
		assertEquals(80, s.getBatteryLevel());
		assertEquals("1.4.2", s.getFirmwareVersion());
		assertEquals("0A1B-2C3D-4E", s.getSerialNumber());
		assertEquals(0, s.getSelfTestReport());
		// The battery-level descriptor is left enabled by the connection sequence.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor(standIn.batteryLevel));
	}

	@Test
	public void anAddressWhereNoSensorAnswersFailsToConnect() throws Exception {
		controller.connectSensor(A);
		// Nothing intercepts this address's connection, so failure must be reported within 8000 ms
		// and no sensor must be kept.
		assertTrue(MainLooper.runUntil(() -> delegate.has("failed " + A), 8000));
		assertFalse(controller.isSensorConnected(A));
		assertTrue(controller.getConnectedSensors().isEmpty());
	}

	@Test
	public void aConnectionForceDisconnectedBeforeItStartsStillReadsTheRssi() throws Exception {
		standIn(A).advertise(-55);
		controller.connectSensor(A);
		// Even with a disconnect asked for right after the connect, the test expects "connected"
		// and then the advertised RSSI of -55.
		controller.disconnectSensor(A);
		assertTrue(MainLooper.runUntil(() -> delegate.has("connected " + A), 8000));
		assertTrue(MainLooper.runUntil(() -> connected(A).getRssiValue() == -55, 3000));
	}

	@Test
	public void disconnectSensorSwitchesNotificationsOffThenReportsIt() throws Exception {
		AwindaSensorStandIn standIn = connect(A);
		// An address that is not connected gives no callback, because exactly two callbacks are
		// awaited: A's "connected" and A's "disconnected".
		controller.disconnectSensor("00:11:22:33:44:77");
		controller.disconnectSensor(A);
		assertTrue(MainLooper.runUntil(() -> delegate.heard.size() == 2, 5000));
		assertEquals("disconnected " + A + " 1 Disconnected: disconnect was called", delegate.heard.get(1));
		// The orientation and velocity descriptors must hold DISABLE_NOTIFICATION_VALUE once the
		// disconnection has been reported.
		assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, descriptor(standIn.orientation));
		assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, descriptor(standIn.velocity));
		assertFalse(controller.isSensorConnected(A));
	}

	@Test
	public void disconnectAllSensorsDisconnectsEverySensor() throws Exception {
		connect(A);
		connect(B);
		controller.disconnectAllSensors();
		assertTrue(MainLooper.runUntil(() -> delegate.heard.size() == 4, 5000));
		assertTrue(delegate.has("disconnected " + A + " 1 Disconnected: disconnect was called"));
		assertTrue(delegate.has("disconnected " + B + " 1 Disconnected: disconnect was called"));
		assertTrue(controller.getConnectedSensors().isEmpty());
	}

	@Test
	public void aLinkThatTheSensorDropsIsReportedAsUnknown() throws Exception {
		connect(A).dropLink();
		// The link dropped by the device must reach the delegate as reason 2 with the text
		// "Disconnected: unknown".
		assertTrue(MainLooper.runUntil(() -> delegate.has("disconnected " + A + " 2 Disconnected: unknown"), 5000));
		assertFalse(controller.isSensorConnected(A));
	}

	@Test
	public void disconnectionReasonCodesMapToTexts() throws Exception {
		// Calling the Controller's onDisconnected directly maps reason 1 to "disconnect was
		// called", reason 2 to "unknown", and any other code, here 19, to "Disconnected reason
		// unknown". The results are compared as sets, so their order is not checked.
		controller.onDisconnected(A, 1);
		controller.onDisconnected(A, 2);
		controller.onDisconnected(A, 19);
		MainLooper.runFor(100);
		assertEquals(new HashSet<>(Arrays.asList("disconnected " + A + " 1 Disconnected: disconnect was called",
				"disconnected " + A + " 2 Disconnected: unknown", "disconnected " + A + " 19 Disconnected reason unknown")), new HashSet<>(delegate.heard));
	}

	@Test
	public void orientationNotificationsFillTheRawDataAndWithExtraOutputTheSet() throws Exception {
		AwindaSensorStandIn standIn = connect(A);
		ISensor s = connected(A);
		s.setBroadcastingOrientation(true);
		MainLooper.runFor(100);
		assertTrue(s.getBroadcastingOrientation());
		standIn.notifySample(standIn.orientation, 0x0a0b0c, 0x03, 0.5f, 0.5f, -0.5f, 0.5f);
		// The raw data is the whole notified value: 16 float bytes plus 4 tail bytes.
		assertArrayEquals(standIn.orientation.getValue(), s.getOrientationRawData());
		// With extra output off, the set is not updated and its timestamp stays 0.
		assertEquals(0, s.getOrientationSet().getTimestamp());
		s.enableExtraOutput(true);
		standIn.notifySample(standIn.orientation, 0x0a0b0d, 0x03, 0.5f, 0.5f, -0.5f, 0.25f);
		assertEquals(0x0a0b0d, s.getOrientationSet().getTimestamp());
		assertEquals(0x03, s.getOrientationSet().getStatusFlags());
		assertEquals(-0.5f, s.getOrientationSet().getOrientation().getY(), 0f);
		assertEquals(0.25f, s.getOrientationSet().getOrientation().getZ(), 0f);
		s.setBroadcastingOrientation(false);
		MainLooper.runFor(100);
		assertFalse(s.getBroadcastingOrientation());
	}

	@Test
	public void velocityNotificationsFillTheRawDataAndWithExtraOutputTheSet() throws Exception {
		AwindaSensorStandIn standIn = connect(A);
		ISensor s = connected(A);
		// Before any sample, the raw velocity data is an empty array rather than null.
		assertArrayEquals(new byte[0], s.getVelocityRawData());
		s.enableExtraOutput(true);
		s.setBroadcastingVelocity(true);
		MainLooper.runFor(100);
		assertTrue(s.getBroadcastingVelocity());
		standIn.notifySample(standIn.velocity, 0x0a0b0d, 0x02, 1f, 2f, -0.125f);
		assertArrayEquals(standIn.velocity.getValue(), s.getVelocityRawData());
		assertEquals(0x0a0b0d, s.getVelocitySet().getTimestamp());
		assertEquals(0x02, s.getVelocitySet().getStatusFlags());
		assertEquals(-0.125f, s.getVelocitySet().getVelocity().getZ(), 0f);
		s.setBroadcastingVelocity(false);
		MainLooper.runFor(100);
		assertFalse(s.getBroadcastingVelocity());
	}

	@Test
	public void batteryNotificationsAndRssiReadsUpdateTheSensor() throws Exception {
		AwindaSensorStandIn standIn = connect(A);
		ISensor s = connected(A);
		// notify runs synchronously, so the battery level is already updated without running the
		// looper.
		standIn.notify(standIn.batteryLevel, new byte[] {42});
		assertEquals(42, s.getBatteryLevel());
		// The RSSI read finishes some time after connecting, so the test waits up to 3000 ms for
		// the advertised -55.
		assertTrue(MainLooper.runUntil(() -> s.getRssiValue() == -55, 3000));
	}

	@Test
	public void setBtNameWritesTheNameCutTo20Bytes() throws Exception {
		connect(A);
		connected(A).setBtName("Valedo left knee sensor");
		MainLooper.runFor(100);
		// The 23-character name is cut to its first 20 bytes.
		assertEquals("Valedo left knee sen", connected(A).getBtName());
	}

	@Test
	public void setBlinkingPatternWritesTheLedState() throws Exception {
		AwindaSensorStandIn standIn = connect(A);
		connected(A).setBlinkingPattern((byte) 3);
		MainLooper.runFor(100);
		assertEquals(3, connected(A).getBlinkingPattern());
		// The device's LED-state characteristic receives the single byte 3.
		assertArrayEquals(new byte[] {3}, standIn.ledState.getValue());
	}

	@Test
	public void enableRedefAllSensorsWritesTheHeadingScenarioToEverySensor() throws Exception {
		connect(A);
		connect(B);
		// false leads to heading scenario 1 on both sensors, and true leads to 0.
		controller.enableRedefAllSensors(false);
		MainLooper.runFor(100);
		assertEquals(1, connected(A).getHeadingScenario());
		assertEquals(1, connected(B).getHeadingScenario());
		controller.enableRedefAllSensors(true);
		MainLooper.runFor(100);
		assertEquals(0, connected(A).getHeadingScenario());
		assertEquals(0, connected(B).getHeadingScenario());
	}

	/**
	 * Returns the value last written to the characteristic's change-notification descriptor, which
	 * tells whether notifications are on or off.
	 */
	static byte[] descriptor(android.bluetooth.BluetoothGattCharacteristic c) {
		return c.getDescriptor(UUID.fromString(Constants.CHANGE_NOTIFICATION_DESCRIPTOR)).getValue();
	}
}
