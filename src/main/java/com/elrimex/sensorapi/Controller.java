package com.elrimex.sensorapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.elrimex.sensorapi.btTask.BtTaskHandler;
import com.elrimex.sensorapi.btTask.CallOnConnectedDelegate;
import com.elrimex.sensorapi.btTask.CallOnDisconnectedDelegateTask;
import com.elrimex.sensorapi.btTask.ChangeConnectionTask;
import com.elrimex.sensorapi.interfaces.IBtTaskHandler;
import com.elrimex.sensorapi.interfaces.IConnectionChangedDelegate;
import com.elrimex.sensorapi.interfaces.IControllerDelegate;
import com.elrimex.sensorapi.interfaces.ISensor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
*
* Main class providing the interface to the user
* scan and connect for sensors. Provide a list of connected sensors.
*
*/
public class Controller implements BluetoothAdapter.LeScanCallback, IConnectionChangedDelegate {

	private static final String TAG = "SensorApi:Controller";

	private BluetoothAdapter bluetoothAdapter;
	private Map<String,Integer> scanResult;
	private IControllerDelegate delegate;
	private Timer scanTimer;

	private IBtTaskHandler btTaskHandler;
	private Context context;
	/**
	 * Membership changes and lookups use this list's monitor; findSensor takes no lock itself.
	 */
	private List<Sensor> sensorList;
	/**
	 * Cleared in the timer task's finally block, so a scan that fails while reporting still allows
	 * the next one.
	 */
	private boolean scanIsInProgress;

	

	/**
	 * 
	 * @param instance The previously instantiated IControllerDelegate
	 * Requirements:
	 * This instance need a public 
	 * 'OnPeripheralDiscovered( List<IdRssiPair> sensors)' method and
	 * 'OnSensorFailedToConnect( String Id)' among others
	 */
	public Controller(Context context, IControllerDelegate instance) {
		this.context = context;
		delegate = instance;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// All scan-end tasks run on this Timer's single background thread.
		scanTimer = new Timer();
		sensorList = new ArrayList<Sensor>();

		scanIsInProgress = false;

		btTaskHandler = new BtTaskHandler();

		Log.i(TAG, "Running Elrimex.IMUSensorAPI.Android.JavaLayer.jar version: " + Version.getLibVersion());

	}

	/**
	 * true sends scenario 0, false sends 1; only sensors connected at call time receive it.
	 */
	public void enableRedefAllSensors(boolean doRedef) {
		byte scenario = doRedef ? (byte)0 : (byte)1;
		for (ISensor s : getConnectedSensors()) {
			s.setHeadingScenario(scenario);
		}
	}
	
	/* 
	 * 
	 * @return True if radio is enabled False otherwise
	 */
	public boolean isRadioReady() {
		return bluetoothAdapter.isEnabled();
	}

	/*
	 * 
	 * Scan for sensors. Start scanTimer and call delegate.OnPeripheralDiscovered( List(IdRssiPair))
	 * 
	 */
	public void scanForSensors() {
		Log.i(TAG, "Start scan for sensors");
		// Initialize scan
		if (scanIsInProgress) {
			Log.w(TAG, "(scanForSensors) scanInProgress, returning");
			return;
		} else if(!bluetoothAdapter.isEnabled()) {
			Log.w(TAG, "blutooth adapter is not enabled, do nothing");
			// The delegate still receives onPeripheralDiscovered, here with an empty list.
			delegate.onPeripheralDiscovered(new ArrayList<IdRssiPair>());
			return;
		}

		scanIsInProgress = true;
		// Fresh map per scan, concurrent because onLeScan writes it while the timer thread reads
		// it.
		scanResult = new ConcurrentHashMap<String, Integer>();

		// Schedule scanTimer for scan duration
		scanTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					bluetoothAdapter.stopLeScan(Controller.this);
					ArrayList<IdRssiPair> resultList = new ArrayList<IdRssiPair>();
					for (Map.Entry<String, Integer> e : scanResult.entrySet()) {
						resultList.add(new IdRssiPair(e.getKey(), e.getValue()));
					}
					// Order comes from IdRssiPair's compareTo.
					Collections.sort(resultList);
					delegate.onPeripheralDiscovered(resultList);
					Log.i(TAG, "Scan for sensors finished");
				} catch (Exception e) {
					Log.e("Control", e.getMessage());
				} finally {
					scanIsInProgress = false;
				}
			}
		}, Constants.BLE_SCAN_TIMEOUT);
		bluetoothAdapter.startLeScan(this);
	}
	 
	 
	  /*
	  *  
	  * Connect to sensors.
	  */

	public void connectSensor(String identifier) {

		Log.i(TAG, "(tag1) (Controller::connectSensor) just in with identifier: " + identifier);
		Sensor s = null;

		synchronized (sensorList) {
			s = findSensor(identifier);
			// An existing entry means connected or connection pending, so no second connect task
			// is queued.
			if (s != null) {
				// allready exists
				if(s.isSensorRotten) {
					// A rotten entry is only removed here; connectSensor must be called again to
					// actually connect.
					Log.i(TAG, "(tag1) (Controller::connectSensor) Found a rotten sensor: " + identifier + " - Removing it from sensorList");
					sensorList.remove(s);
					return;
				}
				if(s.isConnected()) {
					Log.w(TAG, "(tag1) (Controller::connectSensor) " + identifier + " is already connected");
				} else {
					Log.w(TAG, "(tag1) (Controller::connectSensor) " + identifier + " is already connecting... ");
				}
				return;
			}
			Log.i(TAG, "(tag1) (Controller::connectSensor) " + identifier + " is not in sensorList");
			// Added under the lock before the task is queued, so a concurrent call for the same id
			// finds it and returns.
			s = new Sensor(identifier, btTaskHandler, this);
			sensorList.add(s);
			Log.i(TAG, "(tag1) (Controller::connectSensor) New sensor " + identifier + " added to sensorList. hash=" + Integer.toHexString(s.hashCode()));
			
		}

		Log.w(TAG, "(tag1) (Controller::connectSensor) Will enqueu connect task for " + identifier);
		// 1: connect
		btTaskHandler.enqueuTask(new ChangeConnectionTask(ChangeConnectionTask.ACTION_CONNECT, s, context, bluetoothAdapter));
	}

	/**
	 * Returns a list of Sensors which are connected
	 * @return list of connected sensors
	 */
	public List<ISensor> getConnectedSensors() {
		// Copy built under the lock; rotten sensors are left out even when connected.
		List<ISensor> result = new ArrayList<ISensor>();
		synchronized (sensorList) {
			for (Sensor s : sensorList) {
				if (s.isConnected() && !s.isSensorRotten) {
					result.add(s);
				}
			}
		}
		return result;
	}

	// For debug only!

	public void printSensorList() {
		String log = "sensorList:\n";
		for (Sensor s : sensorList) {
			log += s.getIdentifier() + "\n";
		}
		Log.w(TAG, log);
	}

	/**
	 * 
	 * 
	 * @param identifier
	 * @return true if sensor is connected, false if not 
	 */
	public boolean isSensorConnected(String identifier) {
		Sensor s = findSensor(identifier);
		if( s != null) {
			return s.isConnected();
		}else {
			return false;
		}
	}
	 
 
	 /*
	  *  
	  * Disconnect a sensor
	  */
	public void disconnectSensor(String identifier) {
		// The sensor stays in sensorList until onDisconnected or onSensorFailedToConnect removes
		// it.
		Log.i(TAG, "(tag1) (Controller::disconnectSensor)Just in for " + identifier);
		Sensor s = null;

		// look up sensor in sensorList
		synchronized(sensorList){ 
			s = findSensor(identifier);
			if(s == null) {
				Log.i(TAG, "(tag1) (Controller::disconnectSensor) Tried to disconnect" +  identifier + ", which is not connected ");
				return;
			}
		}
		// terminate all tasks for the given sensor
		btTaskHandler.removeAllTasksForId(s.getIdentifier());
		// Not connected means a connection is still in progress, which is aborted; connected
		// sensors have orientation and velocity turned off first.
		if(!s.isConnected()) {
			// in case we abort the connection process (3: force disconnect)
			Log.i(TAG, "(tag1) (Controller::disconnectSensor) " + identifier + " is not connected forcing disconnection");
			btTaskHandler.enqueuTask(new ChangeConnectionTask(ChangeConnectionTask.ACTION_FORCE_DISCONNECT, s, context, bluetoothAdapter));
		} else {
			// lossfree disconnect (2: disconnect)
			s.forceDisablingOrientation();
			s.forceDisablingVelocity();
			btTaskHandler.enqueuTask(new ChangeConnectionTask(ChangeConnectionTask.ACTION_DISCONNECT, s, context, bluetoothAdapter));
		}
	}

	/**
	 * Disconnects all sensors
	 * 
	 */
	public void disconnectAllSensors() {
		Log.i(TAG, "Disconnecting all sensors");
		//drop all tasks, we are closing the gattClient anyway
		btTaskHandler.removeAllTasks();
		// Tasks are queued for every entry, then the list is emptied at once, so later
		// onDisconnected calls find no entry.
		synchronized (sensorList) {
			for (Sensor s : sensorList) {
					btTaskHandler.enqueuTask(new ChangeConnectionTask(ChangeConnectionTask.ACTION_DISCONNECT, s, context, bluetoothAdapter));
				// TODO make sensors removed when they disconnet
			}
			sensorList.clear();
		}
	}

	@Override
	public void onConnectionReady(String identifier) {
		Sensor s = null;
		synchronized (sensorList) {
			s = findSensor(identifier);
			// Callbacks for ids no longer listed do not reach the delegate.
			if (s == null) {
				return;
			}
		}
		// Queued rather than called directly, so the delegate runs in task order.
		btTaskHandler.enqueuTask(new CallOnConnectedDelegate(delegate, identifier));
	}

	@Override
	public void onDisconnected(String identifier, int reason) {
		Sensor s = null;
		synchronized (sensorList) {
			s = findSensor(identifier);
			if (s != null) {
				sensorList.remove(s);
				btTaskHandler.removeAllTasksForId(s.getIdentifier()); // TODO if 2 disconnect callbacks are called for the same sensor
																	  // the second one may call to remove tasks which
				 													  // where not enqueued for this !!
			}
		}

		 // TODO check if this is OK  - need to remove the tasks we have added with the disconnect call
		Log.i(TAG, "(onDisconnected) for " + identifier);
		// Sent even when the sensor was no longer listed, as after disconnectAllSensors.
		btTaskHandler.enqueuTask(new CallOnDisconnectedDelegateTask(delegate, identifier, reason, disconnectedReasonToString(reason))); 
	}

	@Override
	public void onSensorFailedToConnect(String identifier) {
		// clear all tasks for this sensor from the taskList
		btTaskHandler.removeAllTasksForId(identifier);

		synchronized (sensorList) {
			Sensor s = findSensor(identifier);
			if(s != null) {
				sensorList.remove(s);
			}
		}
		
		Log.i(TAG, "(tag1) Failed to connect sensor " + identifier);
		// Unlike the connected and disconnected callbacks, this reaches the delegate directly on
		// the calling thread.
		delegate.onSensorFailedToConnect(identifier);
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		Log.i(TAG, "(onLeScan) just in");

		// Advertisements without the service are dropped before anything is stored.
		if (!checkForService(scanRecord, Constants.AWINDA_SERVICE_UUID)) {Log.i(TAG, "(onLeScan) in if");
			return;
		}

		String address = device.getAddress();
		Log.i(TAG, "Found new device " + device.getName() + " " + address);
		// Keyed by address, so repeated advertisements keep only the latest RSSI.
		scanResult.put(address, rssi);
	}

	/**
	 * Linear search; callers that need a consistent view hold sensorList's monitor.
	 */
	private Sensor findSensor(String identifier) {
		for (Sensor s : sensorList) {
			if (s.getIdentifier().equals(identifier)) {
				return s;
			}
		}
		return null;
	}

	// Walks the advertisement records (length, type, payload) and looks for the
	// given 128-bit service UUID in the service UUID lists (types 0x06 and 0x07).
	private boolean checkForService(byte[] advertiseData, String service) {
		Log.i(TAG, "(checkForService) service= " + service + " advertiseData=" + new String(advertiseData));
		UUID serviceUuid = UUID.fromString(service);		

		int index =0;
		while (index < advertiseData.length) {
			Log.i(TAG, "(checkForService) index= " + index);
			// Masked so lengths 128 to 255 are not read as negative.
			int length = advertiseData[index++] & 0xFF;
			Log.i(TAG, "(checkForService) length= " + length);
			// Zero-length entries are skipped; index has already moved past the length byte.
			if (length == 0) {
				continue;
			}
			// Stops on a record longer than the remaining bytes, e.g. 31-byte data, index 30,
			// length 5: 5 > 1.
			if (length > advertiseData.length - index) {
				break;
			}

			// Not masked, so types of 0x80 and above are negative; only 6 and 7 are used.
			int type = advertiseData[index++];
			Log.i(TAG, "(checkForService) type= " + type);

			if (type == 0) {
				break;
			}

			// length counts the type byte, so the payload is length-1 bytes.
			byte[] data = new byte[length-1];
			System.arraycopy(advertiseData, index, data, 0, length-1);

			switch (type) {
			case 0x6:
			case 0x7:
				// Only whole 16-byte UUIDs are read; a 17-byte payload yields one and ignores the
				// last byte.
				for (int i = 0; i < data.length / 16 ; ++i) {
					byte[] uuidData = new byte[16];

					for (int j = 0; j  < 16; j++) {
						// The UUID is advertised least significant byte first; reversing it gives
						// the big-endian order ByteBuffer reads by default.
						uuidData[15 -j] = data[i*16 + j];
					}
					ByteBuffer byteBuffer = ByteBuffer.wrap(uuidData);

					long firstLong = byteBuffer.getLong();
					long secondLong = byteBuffer.getLong();
					Log.i(TAG, "(checkForService) firstLong= " + firstLong + "   secondLong=" + secondLong);

					UUID uuid = new UUID(firstLong, secondLong);
					if (serviceUuid.equals(uuid)) {
						return true;
					}
				}
				break;
			default:
				break;
			}

			// Skips the payload; index is already past the type byte.
			index += length -1;
		}

		return false;
	}

	private String disconnectedReasonToString(int reason) {
		switch (reason) {
		case Constants.DISCONNECTION_REASON_CODE_DISCONNECT_WAS_CALLED :
			return Constants.DISCONNECT_REASON_CODE_DISCONNECT_WAS_CALLED;

		case Constants.DISCONNECTION_REASON_CODE_UNKNOWN :
			return Constants.DISCONNECTION_REASON_CODE_UNKNOWN_TEXT;

		default :
			return "Disconnected reason unknown";

		}
	}
}
