package com.elrimex.sensorapi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.elrimex.sensorapi.interfaces.IControllerDelegate;
import com.elrimex.sensorapi.interfaces.ISensor;
import com.elrimex.valedoapp.UnityBridgeTest;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Does the Unity scripts' part with the sensor API, on two stand-in Awinda sensors, printing every callback and value. */
@RunWith(RobolectricTestRunner.class)
public class SensorApiExample {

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
		UnityBridgeTest.launchApp();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
				Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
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
		AwindaSensorStandIn left = new AwindaSensorStandIn("00:11:22:33:44:01", "Awinda L", 87, "1.4.2", new byte[] {0x0A, 0x1B, 0x2C, 0x3D}, 0);
		AwindaSensorStandIn right = new AwindaSensorStandIn("00:11:22:33:44:02", "Awinda R", 64, "1.4.3", new byte[] {0x0A, 0x1B, 0x2C, 0x3E}, 0);
		controller.scanForSensors();
		left.advertise(-71);
		right.advertise(-48);
		AwindaSensorStandIn.advertise(adapter.getRemoteDevice("00:11:22:33:44:99"), -30,
				AwindaSensorStandIn.serviceRecord(0x07, "0000180d-0000-1000-8000-00805f9b34fb"));
		MainLooper.runUntil(() -> heardAll(2), 2000);

		System.out.println("connectSensor() for both sensors");
		controller.connectSensor(left.device.getAddress());
		controller.connectSensor(right.device.getAddress());
		MainLooper.runUntil(() -> heardAll(4), 5000);
		for (ISensor s : controller.getConnectedSensors()) {
			System.out.println("  " + s.getIdentifier() + ": isSensorConnected = " + controller.isSensorConnected(s.getIdentifier())
					+ ", name \"" + s.getBtName() + "\", battery " + s.getBatteryLevel() + ", firmware " + s.getFirmwareVersion()
					+ ", serial " + s.getSerialNumber() + ", self-test report " + s.getSelfTestReport());
		}

		System.out.println("connectSensor(00:11:22:33:44:55), where no sensor answers");
		controller.connectSensor("00:11:22:33:44:55");
		MainLooper.runUntil(() -> heardAll(5), 8000);
		System.out.println("  isSensorConnected = " + controller.isSensorConnected("00:11:22:33:44:55")
				+ ", connected sensors: " + controller.getConnectedSensors().size());

		System.out.println("disconnectSensor(" + left.device.getAddress() + ")");
		controller.disconnectSensor(left.device.getAddress());
		MainLooper.runUntil(() -> heardAll(6), 5000);
		System.out.println("disconnectAllSensors()");
		controller.disconnectAllSensors();
		MainLooper.runUntil(() -> heardAll(7), 5000);
		System.out.println("  connected sensors: " + controller.getConnectedSensors().size());

		System.out.println("connectSensor(" + left.device.getAddress() + ") again, then its button drops the link");
		controller.connectSensor(left.device.getAddress());
		MainLooper.runUntil(() -> heardAll(8), 5000);
		left.dropLink();
		MainLooper.runUntil(() -> heardAll(9), 5000);
	}
}
