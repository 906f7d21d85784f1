/*
 * Drives BtTaskHandler directly, with two Sensor objects whose devices are AwindaSensorStandIn
 * objects, and judges its queue in two ways: by the messages it logs under the tag
 * SensorApi:BtTaskHandler, and by the text the connection delegate records. Before each test, both
 * sensors are connected and the test waits until both have switched on battery notifications. The
 * tests cover the order of priorities, the replacement of a queued connection change, the removal
 * of one sensor's tasks, and retries after a timeout.
 */
package com.elrimex.sensorapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.elrimex.sensorapi.btTask.BtTaskHandler;
import com.elrimex.sensorapi.btTask.ChangeConnectionTask;
import com.elrimex.sensorapi.btTask.ChangeNotificationBtTask;
import com.elrimex.sensorapi.btTask.ReadCharacteristicBtTask;
import com.elrimex.sensorapi.interfaces.IConnectionChangedDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BtTaskHandlerTest {

	final BtTaskHandler handler = new BtTaskHandler();
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds each delegate callback as text in the order it arrives, for example "ready <id>" or
	 * "disconnected <id> 1". It is synchronized so that entries can be added while a test reads
	 * the list.
	 */
	final List<String> heard = Collections.synchronizedList(new ArrayList<>());
	final IConnectionChangedDelegate delegate = new IConnectionChangedDelegate() {
		public void onConnectionReady(String id) {
			heard.add("ready " + id);
		}

		public void onDisconnected(String id, int reason) {
			heard.add("disconnected " + id + " " + reason);
		}

		public void onSensorFailedToConnect(String id) {
			heard.add("failed " + id);
		}
	};
	final Sensor a = new Sensor(SensorApiTest.A, handler, delegate);
	final Sensor b = new Sensor(SensorApiTest.B, handler, delegate);
	AwindaSensorStandIn standInA;
	AwindaSensorStandIn standInB;

	@Before
	public void connectBothSensors() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		standInA = SensorApiTest.standIn(a.getIdentifier());
		standInB = SensorApiTest.standIn(b.getIdentifier());
		// The argument 1 leads to "ready" for each sensor; the tests below pass 2, which leads to
		// "disconnected <id> 1".
		handler.enqueuTask(new ChangeConnectionTask(1, a, app, BluetoothAdapter.getDefaultAdapter()));
		handler.enqueuTask(new ChangeConnectionTask(1, b, app, BluetoothAdapter.getDefaultAdapter()));
		// The battery-level descriptor of each device holding ENABLE_NOTIFICATION_VALUE marks the
		// end of that sensor's connection sequence; if this does not happen within 5000 ms, setup
		// fails.
		assertTrue(MainLooper.runUntil(() -> subscribed(standInA) && subscribed(standInB), 5000));
		// Emptying the log here means handled() sees only the tasks that the test itself enqueues.
		ShadowLog.clear();
	}

	private static boolean subscribed(AwindaSensorStandIn standIn) {
		return Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, SensorApiTest.descriptor(standIn.batteryLevel));
	}

	/**
	 * Returns the handler's logged messages that contain the given text, kept in log order.
	 */
	private static List<String> handled(String what) {
		return ShadowLog.getLogsForTag("SensorApi:BtTaskHandler").stream()
				.map(log -> log.msg).filter(msg -> msg.contains(what)).collect(Collectors.toList());
	}

	@Test
	public void tasksRunInPriorityOrder() throws Exception {
		// The tasks are queued as orientation, name read, velocity, yet the log must show
		// velocity, read, orientation. So the extra true argument on the velocity task puts it
		// first, and the read runs before a plain notification change.
		handler.enqueuTask(new ChangeNotificationBtTask(standInA.orientation, true, a));
		handler.enqueuTask(new ReadCharacteristicBtTask(standInA.name, a));
		handler.enqueuTask(new ChangeNotificationBtTask(standInA.velocity, true, a, true));
		MainLooper.runFor(100);
		assertEquals(Arrays.asList(
				"Awinda " + a.getIdentifier() + " Enable notification on characteristic " + standInA.velocity.getUuid(),
				"Awinda " + a.getIdentifier() + " Read characteristic " + standInA.name.getUuid(),
				"Awinda " + a.getIdentifier() + " Enable notification on characteristic " + standInA.orientation.getUuid()),
				handled(" characteristic "));
	}

	@Test
	public void aQueuedConnectionChangeIsReplacedByASimilarOne() throws Exception {
		// Two identical disconnection requests for a, then one for b. Only one "disconnected a 1"
		// is expected, so the second request for a takes the place of the first. The two "ready"
		// entries come from setup.
		handler.enqueuTask(new ChangeConnectionTask(2, a, app, BluetoothAdapter.getDefaultAdapter()));
		handler.enqueuTask(new ChangeConnectionTask(2, a, app, BluetoothAdapter.getDefaultAdapter()));
		handler.enqueuTask(new ChangeConnectionTask(2, b, app, BluetoothAdapter.getDefaultAdapter()));
		MainLooper.runFor(300);
		assertEquals(Arrays.asList("ready " + a.getIdentifier(), "ready " + b.getIdentifier(),
				"disconnected " + a.getIdentifier() + " 1", "disconnected " + b.getIdentifier() + " 1"), heard);
	}

	@Test
	public void removeAllTasksForIdKeepsItsConnectionChangesAndOtherSensorsTasks() throws Exception {
		handler.enqueuTask(new ReadCharacteristicBtTask(standInA.name, a));
		handler.enqueuTask(new ReadCharacteristicBtTask(standInB.name, b));
		handler.enqueuTask(new ChangeConnectionTask(2, a, app, BluetoothAdapter.getDefaultAdapter()));
		// Only b's read is expected in the log, while a still reports its disconnection: a's
		// queued read is dropped, but a's queued connection change and b's tasks are kept.
		handler.removeAllTasksForId(a.getIdentifier());
		MainLooper.runFor(100);
		assertEquals(Arrays.asList("Awinda " + b.getIdentifier() + " Read characteristic " + standInB.name.getUuid()),
				handled(" Read characteristic "));
		assertTrue(heard.contains("disconnected " + a.getIdentifier() + " 1"));
	}

	@Test
	public void aTaskThatTimesOutIsRetriedUntilItsRetriesAreUsed() throws Exception {
		// the sensor has no such characteristic, so the descriptor write is never answered
		BluetoothGattCharacteristic unanswered = AwindaSensorStandIn.characteristic("0000ffff-0000-1000-8000-00805f9b34fb");
		// No service holds this characteristic, so the write gets no reply. Within 2600 ms the
		// task must be logged twice, with one restart between, which means it runs once more and
		// is then given up.
		handler.enqueuTask(new ChangeNotificationBtTask(unanswered, true, a));
		MainLooper.runFor(2600);
		assertEquals(2, handled("Enable notification on characteristic " + unanswered.getUuid()).size());
		assertEquals(1, handled("Restarting task ChangeNotificationBtTask").size());
		// A read queued after the given-up task must still run within 100 ms, so the queue is not
		// left blocked once retries are used up.
		handler.enqueuTask(new ReadCharacteristicBtTask(standInA.name, a));
		MainLooper.runFor(100);
		assertEquals(1, handled(" Read characteristic ").size());
	}
}
