// Stand-in for one Awinda Bluetooth LE motion sensor (a device that is not here), played on
// Robolectric's Bluetooth shadows: it advertises, offers the GATT services that Sensor reads,
// sends notifications and can drop the link as the sensor's button does.
package com.elrimex.sensorapi;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * An instance registers itself as the device's connection interceptor, so every GATT connection to
 * that address gets the services below.
 */
public class AwindaSensorStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

	final BluetoothDevice device;
	final BluetoothGattCharacteristic orientation = characteristic(Constants.AWINDA_ORIENTATION_CHARACTERISTIC_UUID);
	final BluetoothGattCharacteristic velocity = characteristic(Constants.AWINDA_VELOCITY_CHARACTERISTIC_UUID);
	final BluetoothGattCharacteristic batteryLevel = characteristic(Constants.BATTERY_LEVEL_CHARACTERISTIC_UUID);
	final BluetoothGattCharacteristic firmware = characteristic(Constants.FIRMWARE_REVISION_CHARACTERISTIC_UUID);
	final BluetoothGattCharacteristic serialNumber = characteristic(Constants.SERIAL_NUMBER_CHARACTERISTIC_UUID);
	final BluetoothGattCharacteristic name = characteristic(Constants.LOCAL_NAME_CHARACTERISTIC_UUID);
	final BluetoothGattCharacteristic ledState = characteristic(Constants.LED_STATE_CHARACTERISTIC_UUID);
	final BluetoothGattCharacteristic headingRedef = characteristic(Constants.HEADING_REDEF_CHARACTERISTIC_UUID);
	final BluetoothGattCharacteristic selfTestReport = characteristic(Constants.SELFTEST_REPORT_CHARACTERISTIC_UUID);
	private BluetoothGatt gatt;
	private int rssi;

	/**
	 * battery and selfTest are cut to one byte each, so values above 127 read back as negative
	 * bytes.
	 */
	public AwindaSensorStandIn(String address, String btName, int battery, String firmwareRevision, byte[] serial, int selfTest) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(btName);
		shadowOf(device).setGattConnectionInterceptor(this);
		name.setValue(btName);
		batteryLevel.setValue(new byte[] {(byte) battery});
		firmware.setValue(firmwareRevision);
		serialNumber.setValue(serial);
		selfTestReport.setValue(new byte[] {(byte) selfTest});
	}

	/** A scan record that lists the service as a 128-bit UUID, little-endian, in an AD record of the given type. */
	public static byte[] serviceRecord(int type, String uuid) {
		UUID u = UUID.fromString(uuid);
		// This puts the UUID in big-endian order; the loop below reverses it because the record
		// carries it little-endian.
		byte[] bytes = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
		// 21 bytes are 3 flag bytes plus a length byte of 17 (1 type byte and 16 UUID bytes), the
		// type and the UUID.
		byte[] record = new byte[21];
		record[0] = 2; record[1] = 0x01; record[2] = 0x06; // flags
		record[3] = 17; record[4] = (byte) type;
		for (int i = 0; i < 16; i++) {
			record[5 + i] = bytes[15 - i];
		}
		return record;
	}

	/** Hands the adapter's registered LE scan callbacks a device, its RSSI and its scan record. */
	public static void advertise(BluetoothDevice device, int rssi, byte[] scanRecord) {
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			callback.onLeScan(device, rssi, scanRecord);
		}
	}

	public void advertise(int rssi) {
		// The RSSI is kept for onNewGattConnection, which hands it to the GATT client; without an
		// advertise it stays 0.
		this.rssi = rssi;
		advertise(device, rssi, serviceRecord(0x07, Constants.AWINDA_SERVICE_UUID));
	}

	@Override
	public void onNewGattConnection(BluetoothGatt gatt) {
		this.gatt = gatt;
		// Services are added on each new connection, so a reconnect offers the same characteristic
		// objects and their current values.
		shadowOf(gatt).addDiscoverableService(service(Constants.AWINDA_SERVICE_UUID, orientation, velocity));
		shadowOf(gatt).addDiscoverableService(service(Constants.BATTERY_SERVICE_UUID, batteryLevel));
		shadowOf(gatt).addDiscoverableService(service(Constants.DEVICE_INFORMATION_SERVICE_UUID, firmware, serialNumber));
		shadowOf(gatt).addDiscoverableService(service(Constants.DEVICE_CONFIGURATION_SERVICE_UUID, name, ledState, headingRedef, selfTestReport));
		shadowOf(gatt).setRssi(rssi);
		BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
		// The manager lists the device as connected for the whole test, even after dropLink.
		shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
		// connect is posted rather than called, so the connection comes up only once the main
		// looper runs.
		new Handler(Looper.getMainLooper()).post(gatt::connect);
	}

	/** Sends a notification, as the sensor does while the app is subscribed to the characteristic. */
	public void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
		// Every characteristic made here has this descriptor. A notification is sent only while
		// its value is the enable value; otherwise it is dropped without a trace.
		byte[] subscription = characteristic.getDescriptor(UUID.fromString(Constants.CHANGE_NOTIFICATION_DESCRIPTOR)).getValue();
		if (Arrays.equals(subscription, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
			characteristic.setValue(value);
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
		}
	}

	/** Sends a sample: the values as little-endian floats, then a 3-byte timestamp and one status-flag byte. */
	public void notifySample(BluetoothGattCharacteristic characteristic, int timestamp, int flags, float... values) {
		ByteBuffer sample = ByteBuffer.allocate(values.length * 4 + 4).order(ByteOrder.LITTLE_ENDIAN);
		for (float v : values) {
			sample.putFloat(v);
		}
		sample.put((byte) timestamp).put((byte) (timestamp >> 8)).put((byte) (timestamp >> 16)).put((byte) flags);
		notify(characteristic, sample.array());
	}

	/** Drops the link from the sensor's side, as when its button is pressed. */
	public void dropLink() {
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
	}

	/** The phone's GATT client as a device has it: the result of disconnect() arrives later, and none after close(). */
	@Implements(BluetoothGatt.class)
	public static class DeviceGatt extends ShadowBluetoothGatt {
		@Implementation
		@Override
		protected void disconnect() {
			// Posting the real disconnect makes its state change arrive on a later looper turn,
			// not inside the caller.
			new Handler(Looper.getMainLooper()).post(super::disconnect);
		}
	}

	static BluetoothGattCharacteristic characteristic(String uuid) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		// The notification descriptor is added to every characteristic, including ones no service
		// offers.
		c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(Constants.CHANGE_NOTIFICATION_DESCRIPTOR), BluetoothGattDescriptor.PERMISSION_WRITE));
		return c;
	}

	private static BluetoothGattService service(String uuid, BluetoothGattCharacteristic... characteristics) {
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (BluetoothGattCharacteristic c : characteristics) {
			service.addCharacteristic(c);
		}
		return service;
	}
}
