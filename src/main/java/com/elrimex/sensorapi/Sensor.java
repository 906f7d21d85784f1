package com.elrimex.sensorapi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.elrimex.sensorapi.btTask.BtTask;
import com.elrimex.sensorapi.btTask.ChangeNotificationBtTask;
import com.elrimex.sensorapi.btTask.DiscoverServicesTask;
import com.elrimex.sensorapi.btTask.ReadCharacteristicBtTask;
import com.elrimex.sensorapi.btTask.ReadRssiTask;
import com.elrimex.sensorapi.btTask.WriteCharacteristicBtTask;
import com.elrimex.sensorapi.interfaces.IBtSensor;
import com.elrimex.sensorapi.interfaces.IBtTaskHandler;
import com.elrimex.sensorapi.interfaces.IConnectionChangedDelegate;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/** A class that implements the functionality of a Bluetooth sensor.
 *
 * The sensor class uses a BtTaskHandler to make sure that the Bluetooth operations don't interfere with
 * each other.
 *
 * The sensor class offers operations to get the sensor and Bluetooth data. In addition, the class takes
 * notice of the connection state with the sensor and notifies the BtTaskHandler where appropriate.
 *
 */
public class Sensor extends BluetoothGattCallback implements IBtSensor {

    private static final String TAG = "SensorApi:Sensor";

    //States
    public static final int STATE_DISCONNECTED = 0;
    /**
     * Values 0 to 3 equal the BluetoothProfile connection states. onConnectionStateChange stores
     * newState straight into connectionState and compares it against these.
     */
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;
    /**
     * READY lies outside the 0 to 3 range the stack reports, so a state callback can never produce
     * it. Only enqueueDataReading sets it, after the characteristics are looked up.
     */
    public static final int STATE_READY = 16;

    // Disconnection states
    public static final int SENSOR_DISCONNECTED_BUTTON = 8;
    /**
     * onConnectionStateChange accepts these status codes alongside GATT_SUCCESS, so these
     * disconnects take the normal path instead of forceDisconnect.
     */
    public static final int SENSOR_DISCONNECTED_POWER = 19;

    //Attributes
    private BluetoothGatt btGatt;
    private BluetoothDevice btDevice;
    private String identifier;
    private String btName;
    private String serialNumber;
    private int connectionState;

    private int batteryLevel;
    private String firmwareVersion;

    //Orientation
    private OrientationSet orientationSet;
    private byte[] orientationRawData;
    private boolean broadcastingOrientation;

    //Velocity
    private VelocitySet velocitySet;
    private byte[] velocityRawData;
    private boolean broadcastingVelocity;

    //Properties
    private byte headingScenario;
    private byte blinkingPattern;

    //Callbacks and handlers
    private IConnectionChangedDelegate connectionChangedDelegate;
    private IBtTaskHandler btTaskHandler;

    //non-framework Attributes
    private boolean disconnectByUser;
    private int rssi;
    private Timer rssiUpdateTimer;

    //Characteristics
    private BluetoothGattCharacteristic orientationCharacteristic;
    private BluetoothGattCharacteristic velocityCharacteristic;
    private BluetoothGattCharacteristic batteryLevelCharacteristic;
    private BluetoothGattCharacteristic firmwareVersionCharacteristic;
    private BluetoothGattCharacteristic serialNumberCharacteristic;
    private BluetoothGattCharacteristic selfTestReportCharacteristic;
    private BluetoothGattCharacteristic nameCharacteristic;
    private BluetoothGattCharacteristic headingRedefCharacteristic;
    private BluetoothGattCharacteristic ledStateCharacteristic;

    private boolean extraOutputEnabled;

    private int selfTestReport;


    private Context context;


    /**
     * Set only by the connect watchdog. Nothing in this class clears it, so it stays true across
     * later connects.
     */
    public boolean isSensorRotten = false; // Indicates that the sensor did not become ready within the connection timeout
    private long timeWhenConenctionWasInitiated = 0;

    /** Constructor.
     *
     * @param identifier The identifier of the sensor.
     * @param btTaskHandler The BtTaskHandler.
     * @param connectionChangedDelegate The callback interface for the connection process of the sensor.
     */
    public Sensor(String identifier, IBtTaskHandler btTaskHandler, IConnectionChangedDelegate connectionChangedDelegate) {
        this.connectionChangedDelegate = connectionChangedDelegate;
        this.identifier = identifier;
        this.btTaskHandler = btTaskHandler;
        this.btGatt = null;
        this.connectionState = STATE_DISCONNECTED;
        orientationSet = new OrientationSet();
        orientationRawData = new byte[0];
        velocitySet = new VelocitySet();
        velocityRawData = new byte[0];
        this.disconnectByUser = false;
        headingScenario = 0;
        blinkingPattern = 0;
        // Placeholder reading until the first onReadRemoteRssi arrives.
        rssi = -100;
        // Created up front so forceDisconnect can cancel it even if no connection was made. A
        // cancelled Timer cannot be rescheduled, so a new one is made on each STATE_CONNECTED.
        this.rssiUpdateTimer = new Timer();
        extraOutputEnabled = false;
        // -1 marks "not read yet"; a value read from the sensor is always 0 to 255.
        selfTestReport = -1;
    }

    //region Public getters

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public int getRssiValue() {
        return rssi;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getBtName() {
        return btName;
    }

    /**
     * Sets the BtName of this sensor.
     * @param btName the BtName to set.
     */
    @Override
    public void setBtName(String btName) {
        // The payload is capped at 20 bytes of the default-charset encoding. A 25-byte name keeps
        // its first 20 bytes, which can split a multi-byte character.
        int length = 20;
        if (btName.getBytes().length <= 20) {
            length = btName.getBytes().length;
        }

        byte[] newNameByte = new byte[length];
        System.arraycopy(btName.getBytes(), 0, newNameByte, 0, length);

        // btName is not changed here; it follows the written value in onCharacteristicWrite.
        btTaskHandler.enqueuTask(new WriteCharacteristicBtTask(nameCharacteristic,
                newNameByte, this));
    }

    @Override
    public int getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public int getSelfTestReport() { return selfTestReport; }

    //region Orientation

    /**
     * Get the orientation set
     * @return the orientation set
     */
    @Override
    public OrientationSet getOrientationSet() {
        return orientationSet;
    }

    /**
     * Get the orientation with raw values
     * @return the orientation with raw values
     */
    @Override
    public byte[] getOrientationRawData() {
        return orientationRawData;
    }

    /**
     * Get the velocity set
     * @return the velocity set
     */
    @Override
    public VelocitySet getVelocitySet() {
        return velocitySet;
    }

    /**
     * Get the velocity with raw values
     * @return the velocity with raw values
     */
    @Override
    public byte[] getVelocityRawData() {
        return velocityRawData;
    }


    /**
     * Checks whether this sensor is being notified for
     * orientation updates.
     *
     * @return true if reading notifications, false otherwise.
     */
    @Override
    public boolean getBroadcastingOrientation() { return broadcastingOrientation; }

    /**
     * Enables or disables notifications for orientation updates.
     *
     * @param on true to enable, false to disable it.
     */
    @Override
    public void setBroadcastingOrientation(boolean on){
        // Does nothing until services are discovered. broadcastingOrientation changes only when
        // the descriptor write comes back.
        if (orientationCharacteristic != null) {
            BtTask task = new ChangeNotificationBtTask(orientationCharacteristic, on, this);
            btTaskHandler.enqueuTask(task);
        }
    }

    /**
     * Forces disabling of the orientation notifications.
     */
    @Override
    public void forceDisablingOrientation(){
        if (orientationCharacteristic != null) {
            BtTask task = new ChangeNotificationBtTask(orientationCharacteristic, false, this, true);
            btTaskHandler.enqueuTask(task);
        }
    }

    /**
     * Checks whether this sensor is being notified for
     * velocity updates.
     *
     * @return true if reading notifications, false otherwise.
     */
    @Override
    public boolean getBroadcastingVelocity() { return broadcastingVelocity; }

    /**
     * Enables or disables notifications for velocity updates.
     *
     * @param on true to enable, false to disable it.
     */
    @Override
    public void setBroadcastingVelocity(boolean on){
        if (velocityCharacteristic != null) {
            BtTask task = new ChangeNotificationBtTask(velocityCharacteristic, on, this);
            btTaskHandler.enqueuTask(task);
        }
    }

    /**
     * Forces disabling of the velocity notifications.
     */
    @Override
    public void forceDisablingVelocity(){
        if (velocityCharacteristic != null) {
            BtTask task = new ChangeNotificationBtTask(velocityCharacteristic, false, this, true);
            btTaskHandler.enqueuTask(task);
        }
    }

    //endregion


    @Override
    public boolean isConnected() {
        // STATE_CONNECTED is not enough, since READY is reached only after the characteristics are
        // looked up.
        return connectionState == STATE_READY;
    }

    /**
     * Sets the sensor heading scenario.
     *
     * @param scenario byte reference to the heading scenario.
     */
    @Override
    public void setHeadingScenario(byte scenario) {
        Log.i(TAG, btName + " " + identifier + " Changing heading scenario to " + scenario);

        // headingScenario keeps its old value until onCharacteristicWrite reports the write.
        btTaskHandler.enqueuTask(new WriteCharacteristicBtTask(headingRedefCharacteristic,
                new byte[]{scenario}, this));
    }

    @Override
    public byte getHeadingScenario() {
        return headingScenario;
    }

    /**
     *
     * @param pattern byte reference to the blinking pattern.
     */
    @Override
    public void setBlinkingPattern(byte pattern) {
        Log.i(TAG, btName + " " + identifier + " Changing blinking pattern to " + pattern);

        // blinkingPattern likewise changes only in onCharacteristicWrite.
        btTaskHandler.enqueuTask(new WriteCharacteristicBtTask(ledStateCharacteristic,
                new byte[]{pattern}, this));
    }

    @Override
    public byte getBlinkingPattern() {
        return blinkingPattern;
    }
    //endregion

    /**
     * @return The Bluetooth GATT.
     */
    @Override
    public BluetoothGatt getGatt() {
        return btGatt;
    }


    //region Connection steps

    /**
     * Used by sensor manager class to start the connection of the sensor
     * @param context The context passed to connectGatt
     * @param bluetoothDevice The BluetoothDevice to connect to, kept for later connection state queries
     */
    @Override
    public void connect(Context context, BluetoothDevice bluetoothDevice) {

        // A second connect while a GATT exists is only logged. btGatt is cleared only by the
        // disconnect paths.
        if (btGatt != null) {
            Log.w(TAG, "(tag1) (Sensor::conenct) btGatt != null RETURNING ??Trying to connect to the sensor which is not disconnected?? ");
        }
        else {
            // Reset so that a drop is reported as user-initiated only if disconnect() is called
            // during this connection.
            disconnectByUser = false;
            btDevice = bluetoothDevice;
            btName = bluetoothDevice.getName();
            // autoConnect is false, so this is a direct connection attempt, bounded by the
            // watchdog below.
            btGatt = bluetoothDevice.connectGatt(context, false, this);
            this.context = context;

            Log.i(TAG, "(tag1) (Sensor::connect) just called device.connectGatt(...) for " + identifier);

            // The watchdog checks every 500 ms from now. If the sensor is not READY after more
            // than 3 s, it is marked rotten and force-disconnected. Whole seconds are compared, so
            // 3999 ms counts as 3 and the cutoff falls on the first tick at or after 4000 ms.
            timeWhenConenctionWasInitiated = System.currentTimeMillis();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    if (connectionState == STATE_READY) {
                        Log.i(TAG, "(tag1) (Sensor::Timer) Invalidating Timer for sensor: " + Sensor.this.identifier + " because STATE_READY.  hash: " + this.hashCode());
                        cancel();
                    } else {
                        int secondsSinceConnect = (int) (System.currentTimeMillis() - timeWhenConenctionWasInitiated) / 1000;
                        if (secondsSinceConnect > 3) { // if it has been more than 3s
                            isSensorRotten = true;
                            Log.i(TAG, "(tag1) (Sensor::Timer) isSensorRotten set to TRUE for sensor: " + Sensor.this.identifier + " hash: " + this.hashCode());
                            forceDisconnect();
                            cancel();
                        }
                    }
                }
            };
            Timer timer = new Timer();
            timer.scheduleAtFixedRate(tt, 0L, 500L);
        }
    }

    /**
     * Disconnects the sensor.
     */
    @Override
    public void disconnect() {
        // With no GATT the caller still gets onDisconnected, with the disconnect-was-called
        // reason.
        if (btGatt == null) {
            Log.w(TAG, "(tag1) (Sensor::disconnect) Failed to disconnect from " + identifier + " because: btGatt == null");
            connectionState = STATE_DISCONNECTED;
            Log.i(TAG, "(tag1) (Sensor::disconnect) just set connectionState=" + connectionStateToString(connectionState) + " for sensor: " + identifier);
            connectionChangedDelegate.onDisconnected(identifier, Constants.DISCONNECTION_REASON_CODE_DISCONNECT_WAS_CALLED);
        } else {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            // If the stack already sees the link down, no state callback will follow, so the GATT
            // is closed and the disconnect is reported here.
            if (manager.getConnectionState(btDevice, BluetoothProfile.GATT) == BluetoothGatt.STATE_DISCONNECTED) {
                Log.w(TAG, "(tag1) (Sensor::disconnect) STATE_DISCONNECTED for " + identifier);
                btGatt.close();
                btGatt = null;
                connectionChangedDelegate.onDisconnected(identifier, Constants.DISCONNECTION_REASON_CODE_UNKNOWN);
            } else {
                // Marks the coming STATE_DISCONNECTED callback as user-initiated; that callback
                // closes the GATT and reports the disconnect.
                disconnectByUser = true;
                Log.i(TAG, "(tag1) (disconnect) Calling btGatt.disconnect() for " + identifier);
                btGatt.disconnect();
            }
        }
    }

    /**
     * Used by the sensor manager to disconnect a sensor or if the connection process cannot be completed.
     */
    @Override
    public void forceDisconnect() {

        // Polling stops first, on every path, even when there is no GATT.
        rssiUpdateTimer.cancel();
        if (btGatt == null) {
            Log.w(TAG, "(tag1) (Sensor::forceDisconnect) Failed to disconnect from " + identifier + " because: btGatt == null");
        } else if (context == null) {
            Log.w(TAG, "(tag1) (Sensor::forceDisconnect) context == null. Returning. for: " + identifier);
        } else {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager.getConnectionState(btDevice, BluetoothProfile.GATT) == BluetoothGatt.STATE_DISCONNECTED) {
                Log.w(TAG, "(tag1) (Sensor::forceDisconnect) else 1");
                btGatt.close();
                btGatt = null;
                // The state before the reset decides the callback. A sensor that never reached
                // READY is reported as failed to connect, and a ready one as disconnected.
                int previousConnectionState = connectionState;
                connectionState = STATE_DISCONNECTED;
                Log.i(TAG, "(tag1) (Sensor::forceDisconnect) just set connectionState= " + connectionStateToString(connectionState) + " for sensor: " + identifier);
                if(previousConnectionState != STATE_READY){
                    Log.w(TAG, "(tag1) (Sensor::forceDisconnect) else 1, if");
                    connectionChangedDelegate.onSensorFailedToConnect(identifier);
                } else {
                    Log.w(TAG, "(tag1) (Sensor::forceDisconnect) else 1, else");
                    Log.i(TAG, "Calling onDisconnected with DISCONNECTION_REASON_CODE_UNKNOWN");
                    connectionChangedDelegate.onDisconnected(identifier, Constants.DISCONNECTION_REASON_CODE_UNKNOWN);
                }
            } else {
                Log.w(TAG, "(tag1) (Sensor::forceDisconnect) state!=!= STATE_DISCONNECTED calling btGatt.disconnect() for: " + identifier);
                // On this path btGatt stays assigned. It is set to null only on the branches that
                // see the link already down.
                btGatt.disconnect();
                if (btGatt != null) {
                    btGatt.close();
                }
            }
        }
    }

    /**
     * Callback for the connection process.
     *
     * @param gatt The Bluetooth GATT.
     * @param status The connection status code.
     * @param newState The new state of the sensor.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        // Repeated reports of the same state are dropped, whatever their status.
        if (connectionState == newState) {
            Log.i(TAG, "(tag1) (Sensor::onConnectionStateChange) 1. " + identifier + " onConnectionStateChange but nothing changed... newState= " + connectionStateToString(newState) + " status= " + status);

        } else {

            // Only these statuses update the state; any other status goes to forceDisconnect.
            if (status == BluetoothGatt.GATT_SUCCESS || status == SENSOR_DISCONNECTED_POWER || status == SENSOR_DISCONNECTED_BUTTON) {

                connectionState = newState;
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    // Discovery is queued before the handler hears of the connection. RSSI is then
                    // polled every 1.5 s after a 2 s delay.
                    btTaskHandler.enqueuTask(new DiscoverServicesTask(this));
                    btTaskHandler.handleSensorConnectionChanged(this);
                    // A new Timer each time, because forceDisconnect and the disconnect branch
                    // cancel the old one.
                    rssiUpdateTimer = new Timer();
                    rssiUpdateTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            btTaskHandler.enqueuTask(new ReadRssiTask(Sensor.this));
                        }
                    }, 2000, 1500);

                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    rssiUpdateTimer.cancel();
                    btGatt.close();
                    btGatt = null;
                    int reason = Constants.DISCONNECTION_REASON_CODE_UNKNOWN;
                    // disconnectByUser is set only by disconnect() on a live link, so every other
                    // drop is reported as unknown.
                    if (disconnectByUser) {
                        reason = Constants.DISCONNECTION_REASON_CODE_DISCONNECT_WAS_CALLED;
                    }
                    connectionChangedDelegate.onDisconnected(identifier, reason);
                    btTaskHandler.handleSensorConnectionChanged(this);
                }

            } else {
                //Disconnect for all other errors
                forceDisconnect();
            }
        }
    }

    /**
     * Callback for service discovery.
     *
     * @param gatt The Bluetooth GATT.
     * @param status The service discovery status code.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.i(TAG, btName + " " + identifier + " services discovered. Status:" + status);
        // The handler is told on both paths so its queue moves past the discovery task.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, btName + " " + identifier + " Try to discover services failed, disconnecting");
            btTaskHandler.handleServicesDiscovered(this);
            //disconnects the sensor
            forceDisconnect();
        } else {
            // Reads are queued, and READY is set, before the delegate hears onConnectionReady.
            enqueueDataReading();
            btTaskHandler.handleServicesDiscovered(this);
            connectionChangedDelegate.onConnectionReady(identifier);
        }
    }

    /**
     * Callback when the data of a characteristic is read.
     *
     * @param gatt The Bluetooth GATT connection.
     * @param characteristic The read characteristic.
     * @param status The read status code.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i(TAG, btName + " " + identifier + " " + characteristic.getUuid() +
                " data received, status " + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.equals(batteryLevelCharacteristic)) {
                // The first byte is taken as a signed byte; a battery percentage of 0 to 100 fits
                // in it.
                batteryLevel = characteristic.getValue()[0];
            } else if (characteristic.equals(firmwareVersionCharacteristic)) {
                firmwareVersion = characteristic.getStringValue(0);
            } else if (characteristic.equals(serialNumberCharacteristic)) {
                serialNumber = ConvertByteArrayToString(characteristic.getValue());
            } else if (characteristic.equals(nameCharacteristic)) {
                btName = characteristic.getStringValue(0);
            } else if (characteristic.equals(selfTestReportCharacteristic)) {
                // Masked to unsigned, 0 to 255. The values 0 and 255 are not logged as errors.
                selfTestReport = characteristic.getValue()[0] & 0xFF;
                if (selfTestReport != 0 && selfTestReport != 255) {
                    Log.w(TAG, "Sensor " + identifier + " reported self test error with code " + selfTestReport);
                }
            } else {
                Log.w(TAG, btName + " " + identifier + " " +
                        characteristic.getUuid() + " Characteristic read data not handled");
            }
        }

        // The handler is told even on a failed read, so the next queued task can run.
        btTaskHandler.handleTaskCharacteristicRead(this, characteristic);
    }

    /**
     * Hex with a dash after every second byte except the last. {0x12, 0xAB, 0x3C, 0x4D, 0x5E}
     * gives "12AB-3C4D-5E"; an empty array gives an empty string.
     */
    private String ConvertByteArrayToString(byte[] serialNumberByte) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < serialNumberByte.length; i++) {
            sb.append(String.format("%02X", serialNumberByte[i]));
            if (((i + 1) % 2 == 0) && (i < serialNumberByte.length - 1)) {
                sb.append("-");
            }
        }
        return sb.toString();
    }

    /**
     * Callback when the data of a characteristic is written.
     *
     * @param gatt The Bluetooth GATT connection.
     * @param characteristic The written characteristic.
     * @param status The write status code.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Local copies follow the characteristic's value whatever the write status.
        if (characteristic.equals(nameCharacteristic)) {
            btName = characteristic.getStringValue(0);
        } else if (characteristic.equals(headingRedefCharacteristic)) {
            headingScenario = characteristic.getValue()[0];
        } else if (characteristic.equals(ledStateCharacteristic)) {
            blinkingPattern = characteristic.getValue()[0];
        }

        btTaskHandler.handleTaskCharacteristicWritten(this, characteristic);
    }

    /**
     * Callback for the changed value of a characteristics, called when the subscribed characteristic
     * broadcasts events.
     *
     * @param gatt The Bluetooth GATT connection.
     * @param characteristic The changed characteristic.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Raw bytes are always kept; the parsed sets are updated only while extra output is
        // enabled.
        if (characteristic.equals(orientationCharacteristic)) {
            if (extraOutputEnabled) {
                orientationSet.update(characteristic.getValue());
            }
            orientationRawData = characteristic.getValue();
        } else if (characteristic.equals(velocityCharacteristic)) {
            if (extraOutputEnabled) {
                velocitySet.update(characteristic.getValue());
            }
            velocityRawData = characteristic.getValue();
        }
        else if (characteristic.equals(batteryLevelCharacteristic)) {
            batteryLevel = characteristic.getValue()[0];
        } else {
            Log.w(TAG, btName + " " + identifier + " " +
                    characteristic.getUuid() + " Characteristic changed data not handled");
        }
    }

    /**
     * Callback for the writing of a descriptor.
     *
     * @param gatt The Bluetooth GATT connection.
     * @param descriptor The changed descriptor.
     * @param status The write status code.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        if (characteristic.equals(orientationCharacteristic)) {
            // Any non-zero first byte of the configuration descriptor (notify or indicate) counts
            // as enabled.
            broadcastingOrientation = descriptor.getValue()[0] > 0;
        } else if (characteristic.equals(velocityCharacteristic)) {
            broadcastingVelocity = descriptor.getValue()[0] > 0;
        } else if (!characteristic.equals(batteryLevelCharacteristic)) {
            Log.w(TAG, btName + " " + identifier + " " +
                    characteristic.getUuid() + " Descriptor write data not handled");
        }
        // Always reported, so the handler's queue advances whatever the descriptor.
        btTaskHandler.handleTaskCharacteristicNotificationChanged(this, descriptor.getCharacteristic());
    }

    /**
     * Callback for reading the rssi.
     *
     * @param gatt The Bluetooth GATT connection.
     * @param rssi The rssi value.
     * @param status The status code.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

        // Stored whatever the status.
        this.rssi = rssi;
        btTaskHandler.handleOnRssiRead(this);
    }
    //endregion

    //region Private methods

    /**
     * Converts the numeric Bluetooth connection state to a readable string.
     *
     * @param state The numeric Bluetooth connection state.
     * @return The readable Bluetooth connection state.
     */
    private String connectionStateToString(int state) {
        String connectionState;
        switch (state) {
            case STATE_DISCONNECTED:
                connectionState = "disconnected";
                break;
            case STATE_CONNECTING:
                connectionState = "connecting";
                break;
            case STATE_CONNECTED:
                connectionState = "connected";
                break;
            case STATE_DISCONNECTING:
                connectionState = "disconnecting";
                break;
            case STATE_READY:
                connectionState = "ready";
                break;
            default:
                connectionState = "undefined state: " + state;
                break;
        }
        return connectionState;
    }

    /**
     * Enqueues a read task for all characteristics of the connected sensor.
     */
    private void enqueueDataReading() {
        // Only the awinda service is null-checked; the other three services are assumed present
        // once it is found.
        BluetoothGattService s = btGatt.getService(UUID.fromString(Constants.AWINDA_SERVICE_UUID));
        if (s == null) {
            Log.e(TAG, btName + " " + identifier + " awinda service not found!");
        } else {
            orientationCharacteristic = s.getCharacteristic(UUID.fromString(Constants.AWINDA_ORIENTATION_CHARACTERISTIC_UUID));
            velocityCharacteristic = s.getCharacteristic(UUID.fromString(Constants.AWINDA_VELOCITY_CHARACTERISTIC_UUID));

            s = btGatt.getService(UUID.fromString(Constants.BATTERY_SERVICE_UUID));
            batteryLevelCharacteristic = s.getCharacteristic(UUID.fromString(Constants.BATTERY_LEVEL_CHARACTERISTIC_UUID));

            s = btGatt.getService(UUID.fromString(Constants.DEVICE_INFORMATION_SERVICE_UUID));
            firmwareVersionCharacteristic = s.getCharacteristic(UUID.fromString(Constants.FIRMWARE_REVISION_CHARACTERISTIC_UUID));
            serialNumberCharacteristic = s.getCharacteristic(UUID.fromString(Constants.SERIAL_NUMBER_CHARACTERISTIC_UUID));

            s = btGatt.getService(UUID.fromString(Constants.DEVICE_CONFIGURATION_SERVICE_UUID));
            nameCharacteristic = s.getCharacteristic(UUID.fromString(Constants.LOCAL_NAME_CHARACTERISTIC_UUID));
            ledStateCharacteristic = s.getCharacteristic(UUID.fromString(Constants.LED_STATE_CHARACTERISTIC_UUID));
            headingRedefCharacteristic = s.getCharacteristic(UUID.fromString(Constants.HEADING_REDEF_CHARACTERISTIC_UUID));
            selfTestReportCharacteristic = s.getCharacteristic(UUID.fromString(Constants.SELFTEST_REPORT_CHARACTERISTIC_UUID));

            // READY is set before the reads are queued. isConnected is therefore true, and the
            // watchdog stops, while the reads are still pending.
            connectionState = STATE_READY;
            Log.i(TAG, "(tag1) (Sensor::enqueueDataReading) just set connectionState=" + connectionStateToString(connectionState) + " for sensor: " + identifier);


            // Every read goes through the task handler, so each waits for the previous GATT
            // operation to finish.
            btTaskHandler.enqueuTask(new ReadCharacteristicBtTask(nameCharacteristic, this));
            btTaskHandler.enqueuTask(new ReadCharacteristicBtTask(batteryLevelCharacteristic, this));
            btTaskHandler.enqueuTask(new ReadCharacteristicBtTask(firmwareVersionCharacteristic, this));
            btTaskHandler.enqueuTask(new ReadCharacteristicBtTask(serialNumberCharacteristic, this));
            btTaskHandler.enqueuTask(new ReadCharacteristicBtTask(selfTestReportCharacteristic, this));

            //only the battery level is subscribed here; orientation and velocity notifications are enabled on request.
            btTaskHandler.enqueuTask(new ChangeNotificationBtTask(batteryLevelCharacteristic, true, this));
        }
    }
    //endregion


    @Override
    public void enableExtraOutput(boolean enable) {
        // Affects only notifications received after the call; sets already filled keep their
        // values.
        extraOutputEnabled = enable;
    }
}
