/*
 * Runs Bluetooth GATT operations one at a time. Tasks wait in a priority queue, and taskHandling,
 * run on the main looper, polls the highest-priority one into pendingTask and starts it. Nothing
 * else starts until a matching handle callback clears pendingTask and posts taskHandling again. A
 * Timer watchdog armed with the task's timeout clears a hung task and re-queues it while retries
 * remain. Tasks that need no callback are cleared inline, so the loop moves straight to the next
 * one.
 */
package com.elrimex.sensorapi.btTask;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elrimex.sensorapi.Constants;
import com.elrimex.sensorapi.interfaces.IBtSensor;
import com.elrimex.sensorapi.interfaces.IBtTask;
import com.elrimex.sensorapi.interfaces.IBtTaskHandler;
import com.elrimex.sensorapi.interfaces.ISensor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BtTaskHandler implements IBtTaskHandler {
    private static final String TAG = "SensorApi:BtTaskHandler";
    /**
     * Guards pendingTask; when both locks are held, this one is taken first, as in taskHandling.
     */
    private final Object pendingTaskLocker = new Object();
    /**
     * Guards btTaskQueue, which enqueuTask and the remove methods reach from any caller thread.
     */
    private final Object queueLocker = new Object();

    private Queue<IBtTask> btTaskQueue;

    /**
     * The task waiting for its Bluetooth callback; null means idle. It is written under
     * pendingTaskLocker, including by the private start methods, which run inside taskHandling's
     * lock.
     */
    private IBtTask pendingTask;
    /**
     * A fresh Timer is created each time a watchdog is armed, because a cancelled java.util.Timer
     * cannot schedule again.
     */
    private Timer taskObserver;
    /**
     * Bound to the main looper, so every posted taskHandling run is serialised on the main thread.
     */
    private Handler mainHandler;

    private Runnable taskHandlingRunnable = new Runnable() {
        @Override
        public void run() {
            taskHandling();
        }
    };

    public BtTaskHandler() {
        // Compares rhs before lhs so the head of this min-heap is the highest priority. For
        // example, a disconnect task (6) is polled before a connect task (1). Tasks of equal
        // priority have no guaranteed order, and 50 is only the initial capacity.
        btTaskQueue = new PriorityQueue<IBtTask>(50, new Comparator<IBtTask>() {
            @Override
            public int compare(IBtTask lhs, IBtTask rhs) {
                return Integer.compare(rhs.getPriority(), lhs.getPriority());
            }
        });
        pendingTask = null;

        // Gives the first taskHandling call a Timer to cancel.
        taskObserver = new Timer();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void enqueuTask(IBtTask task) {
        synchronized (queueLocker) {
            // Only connection tasks are deduplicated: a queued one with the same action and sensor
            // identifier is removed, so the newer request takes its place instead of running
            // twice.
            if (task instanceof ChangeConnectionTask) {
                IBtTask toRemove = null;
                for (IBtTask t : btTaskQueue) {
                    if (t.equals(task)) {
                        Log.w(TAG, "Similar task already in list, removing");
                        toRemove = t;
                        break;
                    }
                }
                if (toRemove != null)
                    btTaskQueue.remove(toRemove);
            }
            btTaskQueue.add(task);
        }

        // Posts the loop only when idle; a pending task's callback or watchdog posts it again,
        // which then picks up this task.
        if (this.pendingTask == null) {
            mainHandler.post(this.taskHandlingRunnable);
        }
    }

    @Override
    public void handleServicesDiscovered(ISensor sensor) {
        // Each handle method frees the slot only when the event comes from the pending task's
        // sensor and matches its task type. Any other event is logged or ignored, and the pending
        // task keeps waiting for its own callback or the watchdog.
        if (pendingTask == null) {
            Log.e(TAG, "handleServicesDiscovered: pending task == null");
        } else if (!pendingTask.getSensor().equals(sensor)) {
            Log.e(TAG, "Task handling, unexpected service discovery");
        } else {
            if (pendingTask instanceof DiscoverServicesTask) {
                synchronized (pendingTaskLocker) {
                    pendingTask = null;
                }
                mainHandler.post(taskHandlingRunnable);
            }
        }
    }

    @Override
    public void handleSensorConnectionChanged(ISensor sensor) {
        if (pendingTask == null) {
            Log.e(TAG, "handleSensorConnected: pending task == null");
        } else if (!pendingTask.getSensor().equals(sensor)) {
            Log.e(TAG, "Task handling, unexepted connection change");
        } else {
            if (pendingTask instanceof ChangeConnectionTask) {
                synchronized (pendingTaskLocker) {
                    pendingTask = null;
                }
                mainHandler.post(taskHandlingRunnable);
            }
        }
    }

    @Override
    public void handleTaskCharacteristicWritten(ISensor sensor, BluetoothGattCharacteristic characteristic) {
        if (pendingTask == null) {
            Log.e(TAG, "handleTaskCharacteristicWritten: pending task == null");
        } else if (!pendingTask.getSensor().equals(sensor)) {
            Log.e(TAG, "Task handling, unexepted characteristic written");
        } else {
            if (pendingTask instanceof WriteCharacteristicBtTask) {
                WriteCharacteristicBtTask currentTask = (WriteCharacteristicBtTask) pendingTask;
                // The characteristic must also match, so completion for another characteristic on
                // the same sensor does not release this task.
                if (characteristic.equals(currentTask.getCharacteristic())) {
                    synchronized (pendingTaskLocker) {
                        pendingTask = null;
                    }
                    mainHandler.post(taskHandlingRunnable);
                }
            }
        }
    }

    @Override
    public void handleTaskCharacteristicRead(ISensor sensor, BluetoothGattCharacteristic characteristic) {
        if (pendingTask == null) {
            Log.e(TAG, "handleTaskCharacteristicRead: pending task == null");
        } else if (!pendingTask.getSensor().equals(sensor)) {
            Log.e(TAG, "Task handling, unexepted characteristic read");
        } else {
            if (pendingTask instanceof ReadCharacteristicBtTask) {
                ReadCharacteristicBtTask currentTask = (ReadCharacteristicBtTask) pendingTask;
                if (characteristic.equals(currentTask.getCharacteristic())) {
                    synchronized (pendingTaskLocker) {
                        pendingTask = null;
                    }
                    mainHandler.post(taskHandlingRunnable);
                }
            }
        }
    }

    @Override
    public void handleTaskCharacteristicNotificationChanged(ISensor sensor, BluetoothGattCharacteristic characteristic) {
        if (pendingTask == null) {
            Log.e(TAG, "handleTaskCharacteristicNotificationChanged: pending task == null");
        } else if (!pendingTask.getSensor().equals(sensor)) {
            Log.e(TAG, "Task handling, unexepted characteristic notification change");
        } else {
            if (pendingTask instanceof ChangeNotificationBtTask) {
                ChangeNotificationBtTask currentTask = (ChangeNotificationBtTask) pendingTask;
                // The task is released by the characteristic whose notification was changed, not
                // by the descriptor written in changeNotification.
                if (characteristic.equals(currentTask.getCharacteristic())) {
                    synchronized (pendingTaskLocker) {
                        pendingTask = null;
                    }
                    mainHandler.post(taskHandlingRunnable);
                }
            }
        }
    }

    @Override
    public void handleOnRssiRead(ISensor sensor) {
        if (pendingTask == null) {
            Log.e(TAG, "handleOnRssiRead: pending task == null");
        } else if (!pendingTask.getSensor().equals(sensor)) {
            Log.e(TAG, "Task handling, unexepted rssi read");
        } else {
            if (pendingTask instanceof ReadRssiTask) {
                synchronized (pendingTaskLocker) {
                    pendingTask = null;
                }
                mainHandler.post(taskHandlingRunnable);
            }
        }
    }

    void taskHandling() {
        // Stops the previous task's watchdog so it cannot fire after that task already completed.
        this.taskObserver.cancel();

        synchronized (pendingTaskLocker) {
            // Keeps polling while tasks finish or are dropped inline, such as delegate calls or
            // tasks for a disconnected sensor. The loop ends either with a task waiting on a
            // callback or, via the return below, with an empty queue.
            while (pendingTask == null) {
                synchronized (queueLocker){
                    if (!btTaskQueue.isEmpty()) {
                        pendingTask = btTaskQueue.poll();
                    }
                }

                // The queue is empty, so the handler goes idle with no watchdog armed.
                if (pendingTask == null) return;

                // Connection, discovery and delegate tasks are dispatched before the connected
                // check, because they work on an unconnected sensor or on the placeholder sensor
                // the delegate tasks carry. Every later task type is dropped when its sensor is
                // null or not connected.
                if (pendingTask instanceof ChangeConnectionTask) {
                    changeConnection();
                } else if (pendingTask instanceof DiscoverServicesTask) {
                    discoverServices();
                } else if (pendingTask instanceof CallOnConnectedDelegate) {
                    callOnConnected();
                } else if (pendingTask instanceof CallOnDisconnectedDelegateTask) {
                    callOnDisconnected();
                } else if (pendingTask.getSensor() == null || !pendingTask.getSensor().isConnected()) {
                    Log.w(TAG, "The sensor is not connected, discard the pending task");
                    pendingTask = null;
                } else if (pendingTask instanceof ReadCharacteristicBtTask) {
                    readCharacteristic();
                } else if (pendingTask instanceof WriteCharacteristicBtTask) {
                    writeCharacteristic();
                } else if (pendingTask instanceof ChangeNotificationBtTask) {
                    changeNotification();
                } else if (pendingTask instanceof ReadRssiTask) {
                    readRssi();
                } else {
                    Log.e(TAG, "Task not handled " + pendingTask.getClass().getName());
                    pendingTask = null;
                }
            }

            // Reached only with a task awaiting a callback; the watchdog fires after its timeout,
            // e.g. 3000 ms for a connection change.
            this.taskObserver = new Timer();
            this.taskObserver.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTaskObserverExpired();
                }
            }, pendingTask.getTimeout());
        }
    }

    private void discoverServices() {
        DiscoverServicesTask currentTask = (DiscoverServicesTask) pendingTask;
        IBtSensor s = currentTask.getSensor();
        Log.i(TAG, s.getBtName() + " " +
                s.getIdentifier() + " Discover services");

        // Without a GATT connection there is nothing to discover, so the task is dropped and the
        // loop polls the next one.
        if (s.getGatt() == null) {
            pendingTask = null;
        } else {
            // If the discovery request is refused, the sensor is force-disconnected; the task
            // stays pending until a callback or the watchdog clears it.
            if (!s.getGatt().discoverServices()) {
                Log.e(TAG, "Failed to discover services, disconnect! (getGatt().discoverServices() == false)");
                s.forceDisconnect();
            }
        }
    }

    private void changeConnection() {
        ChangeConnectionTask currentTask = (ChangeConnectionTask) pendingTask;
        IBtSensor s = currentTask.getSensor();

        // Connect resolves the device from the sensor's identifier as a Bluetooth address. Any
        // action other than connect or disconnect, such as ACTION_FORCE_DISCONNECT, takes the
        // force-disconnect branch.
        if (currentTask.getAction() == ChangeConnectionTask.ACTION_CONNECT) {
            BluetoothDevice device = currentTask.getBluetoothAdapter().getRemoteDevice(s.getIdentifier());
            s.connect(currentTask.getContext(), device);
            Log.i(TAG, "(changeConnection) just called connect(...) for " + s.getIdentifier() + ". currentTask.getAction()=" + currentTask.getAction());
        } else if (currentTask.getAction() == ChangeConnectionTask.ACTION_DISCONNECT) {
            s.disconnect();
            Log.i(TAG, "(changeConnection) just called disconnect() on " + s.getIdentifier() + ". currentTask.getAction()=" + currentTask.getAction());
        } else {
            s.forceDisconnect();
            Log.i(TAG, "(changeConnection) just called forceDisconnect() on " + s.getIdentifier() + ". currentTask.getAction()=" + currentTask.getAction());
        }
    }

    private void changeNotification() {
        ChangeNotificationBtTask currentTask = (ChangeNotificationBtTask) pendingTask;
        IBtSensor s = currentTask.getSensor();
        BluetoothGattCharacteristic c = currentTask.getCharacteristic();

        // Notifications need both the local setCharacteristicNotification switch and a descriptor
        // write to the remote device; the write is issued last, after the value is chosen.
        s.getGatt().setCharacteristicNotification(c, currentTask.isEnabled());
        BluetoothGattDescriptor d = c.getDescriptor(UUID.fromString(Constants.CHANGE_NOTIFICATION_DESCRIPTOR));

        if (currentTask.isEnabled()) {
            Log.i(TAG, s.getBtName() + " " +
                    s.getIdentifier() + " Enable notification on characteristic "
                    + currentTask.getCharacteristic().getUuid().toString());
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Log.i(TAG, s.getBtName() + " " +
                    s.getIdentifier() + " Disable notification on characteristic "
                    + currentTask.getCharacteristic().getUuid().toString());
            d.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        s.getGatt().writeDescriptor(d);
    }

    private void writeCharacteristic() {
        WriteCharacteristicBtTask currentTask = (WriteCharacteristicBtTask) pendingTask;
        IBtSensor s = currentTask.getSensor();
        Log.i(TAG, s.getBtName() + " " +
                s.getIdentifier() + " Write characteristic" + " " + currentTask.getCharacteristic().getUuid().toString());

        BluetoothGattCharacteristic c = currentTask.getCharacteristic();
        // The task's bytes are stored on the characteristic just before the write, since
        // writeCharacteristic sends the characteristic's stored value.
        c.setValue(currentTask.getData());

        s.getGatt().writeCharacteristic(c);
    }

    private void readCharacteristic() {
        ReadCharacteristicBtTask currentTask = (ReadCharacteristicBtTask) pendingTask;
        IBtSensor s = currentTask.getSensor();
        Log.i(TAG, s.getBtName() + " " +
                s.getIdentifier() + " Read characteristic" + " " + currentTask.getCharacteristic().getUuid().toString());

        s.getGatt().readCharacteristic(currentTask.getCharacteristic());
    }

    private void readRssi() {
        ReadRssiTask currentTask = (ReadRssiTask) pendingTask;
        IBtSensor s = currentTask.getSensor();

        // If the sensor is no longer connected, no request is made and the slot is cleared so the
        // loop continues.
        if (s.isConnected()) {
            s.getGatt().readRemoteRssi();
        } else {
            pendingTask = null;
        }
    }

    private void callOnConnected() {
        CallOnConnectedDelegate t = (CallOnConnectedDelegate) pendingTask;
        // The delegate runs synchronously on the main thread; clearing the slot afterwards lets
        // taskHandling go to the next task without arming a watchdog.
        t.getDelegate().onConnected(t.getId());

        this.pendingTask = null;
    }

    private void callOnDisconnected() {
        CallOnDisconnectedDelegateTask t = (CallOnDisconnectedDelegateTask) pendingTask;
        t.getDelegate().onDisconnected(t.getId(), t.getReason(), t.getReasonText());

        this.pendingTask = null;
    }

    /**
     * Runs on the Timer's own thread. A hung task whose sensor is still connected is logged and,
     * while retries remain, re-queued; a hung connection change also forces a disconnect. The slot
     * is cleared in every case.
     */
    private void onTaskObserverExpired() {
        IBtTask taskToRestart = null;
        synchronized (pendingTaskLocker) {
            if (pendingTask != null && pendingTask.getSensor().isConnected()) {
                Log.e(TAG, "Task " + pendingTask.getClass().getSimpleName() + " was hanging for " +
                        pendingTask.getTimeout()/1000 + " s " + pendingTask.getTimeout()%1000 + "ms");
                // With RETRIES 0, as the connection and delegate tasks use, the count drops to -1
                // and the task is not restarted.
                if (pendingTask.decrementRetryCount()) {
                    taskToRestart = this.pendingTask;
                }
                if (pendingTask instanceof ChangeConnectionTask) {
                    pendingTask.getSensor().forceDisconnect();
                }
            }
            this.pendingTask = null;
        }

        // enqueuTask also posts taskHandling, because the slot is now null; otherwise the loop is
        // posted directly so the next queued task starts.
        if (taskToRestart != null) {
            Log.e(TAG, "Restarting task " + taskToRestart.getClass().getSimpleName());
            enqueuTask(taskToRestart);
        } else {
            mainHandler.post(this.taskHandlingRunnable);
        }
    }

    /**
     * Drops the queued tasks for one sensor but keeps connection changes, so queued connects and
     * disconnects still run. The task in pendingTask is not in the queue and is left alone.
     */
    public void removeAllTasksForId(String id) {
        Log.i(TAG, "Removing all tasks for sensor id " + id);
        List<IBtTask> toRemove = new ArrayList<IBtTask>();
        synchronized (queueLocker) {
            for (IBtTask t : btTaskQueue) {
                if (!(t instanceof ChangeConnectionTask) &&
                        t.getSensor().getIdentifier().equals(id))
                    toRemove.add(t);
            }
            btTaskQueue.removeAll(toRemove);
        }
    }

    /**
     * Empties the queue except for connection changes; the pending task is not affected.
     */
    public void removeAllTasks() {
        Log.i(TAG, "Removing all tasks");
        List<IBtTask> toRemove = new ArrayList<IBtTask>();
        synchronized (queueLocker) {
            for (IBtTask t : btTaskQueue) {
                if (!(t instanceof ChangeConnectionTask))
                    toRemove.add(t);
            }
            btTaskQueue.removeAll(toRemove);
        }
    }
}
