/*
 * Runs the whole Controller API on a Robolectric application, step by step. It scans with the
 * radio off and then on, connects two AwindaSensorStandIn devices and prints their details,
 * streams samples with and without extra output, writes the name, LED pattern and heading
 * scenario, tries an address where no device answers, and then disconnects in three ways. Nothing
 * is asserted. Each wait stops once the delegate has produced a set number of callbacks, so the
 * script expects exactly one new callback for each step that waits.
 */
package com.elrimex.sensorapi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.elrimex.sensorapi.interfaces.IControllerDelegate;
import com.elrimex.sensorapi.interfaces.ISensor;
import com.elrimex.valedoapp.UnityBridgeTest;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Does the Unity scripts' part with the sensor API, on two stand-in Awinda sensors, printing every callback and value. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AwindaSensorStandIn.DeviceGatt.class)
public class SensorApiExample {

	/**
	 * Callbacks are added under a lock and counted by heardAll, which the waits poll while the
	 * main looper runs.
	 */
	private final List<String> callbacks = new ArrayList<>();

	private void heard(String callback) {
		synchronized (callbacks) {
			callbacks.add(callback);
		}
		System.out.println("  delegate: " + callback);
	}

	private boolean heardAll(int count) {
		synchronized (callbacks) {
			return callbacks.size() >= count;
		}
	}

	@Test
	public void run() throws Exception {
		// The Controller is built on UnityPlayer.currentActivity, so the app is launched first.
		UnityBridgeTest.launchApp();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
				Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With the adapter off, the first scan shows the behaviour without a radio; SensorApiTest
		// expects an empty "discovered" callback in that case, which is callback 1 here.
		shadowOf(adapter).setEnabled(false);

		Controller controller = new Controller(UnityPlayer.currentActivity, new IControllerDelegate() {
			public void onConnected(String address) {
				heard("onConnected(" + address + ")");
			}

			public void onPeripheralDiscovered(ArrayList<IdRssiPair> devices) {
				StringBuilder list = new StringBuilder();
				for (IdRssiPair p : devices) {
					list.append(" ").append(p.getId()).append(" (").append(p.getRssi()).append(" dBm)");
				}
				heard("onPeripheralDiscovered([" + list + " ])");
			}

			public void onDisconnected(String address, int errorNumber, String errorMessage) {
				heard("onDisconnected(" + address + ", " + errorNumber + ", \"" + errorMessage + "\")");
			}

			public void onSensorFailedToConnect(String address) {
				heard("onSensorFailedToConnect(" + address + ")");
			}
		});

		System.out.println("Bluetooth off: isRadioReady() = " + controller.isRadioReady() + "; scanForSensors()");
		controller.scanForSensors();
		shadowOf(adapter).setEnabled(true);
		System.out.println("Bluetooth on: isRadioReady() = " + controller.isRadioReady() + "; scanForSensors()");
		// The arguments are address, Bluetooth name, battery level, firmware revision, serial
		// bytes and self-test report. Each object intercepts GATT connections to its own device.
		AwindaSensorStandIn left = new AwindaSensorStandIn("00:11:22:33:44:01", "Awinda L", 87, "1.4.2", new byte[] {0x0A, 0x1B, 0x2C, 0x3D}, 0);
		AwindaSensorStandIn right = new AwindaSensorStandIn("00:11:22:33:44:02", "Awinda R", 64, "1.4.3", new byte[] {0x0A, 0x1B, 0x2C, 0x3E}, 0);
		controller.scanForSensors();
		// Right (-48 dBm) is louder than left (-71 dBm), so the list should name right first. The
		// third device advertises another service UUID and, as SensorApiTest shows, is left out.
		left.advertise(-71);
		right.advertise(-48);
		AwindaSensorStandIn.advertise(adapter.getRemoteDevice("00:11:22:33:44:99"), -30,
				AwindaSensorStandIn.serviceRecord(0x07, "0000180d-0000-1000-8000-00805f9b34fb"));
		// Callback 2 is this scan's list; the 2000 ms gives the scan time to report.
		MainLooper.runUntil(() -> heardAll(2), 2000);

		System.out.println("connectSensor() for both sensors");
		controller.connectSensor(left.device.getAddress());
		controller.connectSensor(right.device.getAddress());
		// Callbacks 3 and 4 are the two onConnected calls.
		MainLooper.runUntil(() -> heardAll(4), 5000);
		for (ISensor s : controller.getConnectedSensors()) {
			System.out.println("  " + s.getIdentifier() + ": isSensorConnected = " + controller.isSensorConnected(s.getIdentifier())
					+ ", name \"" + s.getBtName() + "\", battery " + s.getBatteryLevel() + ", firmware " + s.getFirmwareVersion()
					+ ", serial " + s.getSerialNumber() + ", self-test report " + s.getSelfTestReport());
		}

		// Either sensor may be at index 0, so its matching device object is found by address.
		ISensor sensor = controller.getConnectedSensors().get(0);
		AwindaSensorStandIn standIn = sensor.getIdentifier().equals(left.device.getAddress()) ? left : right;
		System.out.println("Data and settings of " + sensor.getIdentifier() + ":");
		// Before any sample, the raw arrays are empty; SensorApiTest expects zero bytes.
		System.out.println("  before any sample: orientation raw " + sensor.getOrientationRawData().length
				+ " bytes, velocity raw " + sensor.getVelocityRawData().length + " bytes");
		sensor.setBroadcastingOrientation(true);
		sensor.setBroadcastingVelocity(true);
		MainLooper.runFor(100);
		System.out.println("  setBroadcastingOrientation(true), setBroadcastingVelocity(true): broadcasting orientation "
				+ sensor.getBroadcastingOrientation() + ", velocity " + sensor.getBroadcastingVelocity());
		// The floats are w, x, y, z, and the timestamp goes out as bytes 03 02 01 followed by
		// flags 05. With extra output still off, only the raw data changes.
		standIn.notifySample(standIn.orientation, 0x010203, 0x05, 0.5f, 0.5f, -0.5f, 0.5f);
		standIn.notifySample(standIn.velocity, 0x010204, 0x01, 0.25f, -1.5f, 3f);
		System.out.println("  orientation raw " + Arrays.toString(sensor.getOrientationRawData()));
		System.out.println("  velocity raw " + Arrays.toString(sensor.getVelocityRawData()));
		// From here on the sets are filled as well, so the values printed below come from the
		// second pair of samples: timestamp 0x0a0b0c with flags 0x3, and 0x0a0b0d with flags 0x2.
		sensor.enableExtraOutput(true);
		standIn.notifySample(standIn.orientation, 0x0a0b0c, 0x03, 0.7071f, 0f, 0.7071f, 0f);
		standIn.notifySample(standIn.velocity, 0x0a0b0d, 0x02, 1f, 2f, -0.125f);
		OrientationSet o = sensor.getOrientationSet();
		Quaternion q = o.getOrientation();
		System.out.printf("  enableExtraOutput(true), orientation set: w %.4f x %.4f y %.4f z %.4f, timestamp 0x%x, status flags 0x%x%n",
				q.getW(), q.getX(), q.getY(), q.getZ(), o.getTimestamp(), o.getStatusFlags());
		VelocitySet v = sensor.getVelocitySet();
		System.out.printf("  velocity set: x %.3f y %.3f z %.3f, timestamp 0x%x, status flags 0x%x%n",
				v.getVelocity().getX(), v.getVelocity().getY(), v.getVelocity().getZ(), v.getTimestamp(), v.getStatusFlags());
		sensor.setBroadcastingOrientation(false);
		sensor.setBroadcastingVelocity(false);
		MainLooper.runFor(100);
		System.out.println("  switched off: broadcasting orientation " + sensor.getBroadcastingOrientation()
				+ ", velocity " + sensor.getBroadcastingVelocity());
		// This notification gets through because connecting switched on the battery descriptor;
		// notify runs synchronously, so the new level can be read at once.
		standIn.notify(standIn.batteryLevel, new byte[] {55});
		System.out.println("  battery notification: getBatteryLevel() = " + sensor.getBatteryLevel());
		// Gives an RSSI read of the connected device time to finish. The value read is the one the
		// device last advertised, which its GATT link was given.
		MainLooper.runFor(2100);
		System.out.println("  RSSI read while connected: getRssiValue() = " + sensor.getRssiValue());
		// The name is over 20 bytes long; SensorApiTest expects it to be stored as "Valedo left
		// knee sen".
		sensor.setBtName("Valedo left knee sensor");
		sensor.setBlinkingPattern((byte) 3);
		MainLooper.runFor(100);
		System.out.println("  setBtName(\"Valedo left knee sensor\"): getBtName() = \"" + sensor.getBtName() + "\"");
		System.out.println("  setBlinkingPattern(3): getBlinkingPattern() = " + sensor.getBlinkingPattern());
		// As SensorApiTest shows, false leads to heading scenario 1 and true to 0 on every
		// connected sensor.
		for (boolean redef : new boolean[] {false, true}) {
			controller.enableRedefAllSensors(redef);
			MainLooper.runFor(100);
			for (ISensor s : controller.getConnectedSensors()) {
				System.out.println("  enableRedefAllSensors(" + redef + "): " + s.getIdentifier() + " heading scenario " + s.getHeadingScenario());
			}
		}

		System.out.println("connectSensor(00:11:22:33:44:55), where no sensor answers");
		// No object intercepts this address, so the connection never completes. Callback 5 should
		// be onSensorFailedToConnect, for which SensorApiTest allows up to 8000 ms.
		controller.connectSensor("00:11:22:33:44:55");
		MainLooper.runUntil(() -> heardAll(5), 8000);
		System.out.println("  isSensorConnected = " + controller.isSensorConnected("00:11:22:33:44:55")
				+ ", connected sensors: " + controller.getConnectedSensors().size());

		System.out.println("disconnectSensor(" + left.device.getAddress() + ")");
		// Callback 6 is left's onDisconnected with reason 1.
		controller.disconnectSensor(left.device.getAddress());
		MainLooper.runUntil(() -> heardAll(6), 5000);
		System.out.println("disconnectAllSensors()");
		// Only right is still connected, so this gives one callback, number 7.
		controller.disconnectAllSensors();
		MainLooper.runUntil(() -> heardAll(7), 5000);
		System.out.println("  connected sensors: " + controller.getConnectedSensors().size());

		System.out.println("connectSensor(" + left.device.getAddress() + ") again, then its button drops the link");
		controller.connectSensor(left.device.getAddress());
		MainLooper.runUntil(() -> heardAll(8), 5000);
		// A drop from the device side should come back as callback 9, with reason 2 and
		// "Disconnected: unknown".
		left.dropLink();
		MainLooper.runUntil(() -> heardAll(9), 5000);
	}
}
