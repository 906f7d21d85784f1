/*
 * Queue task asking the handler to connect, disconnect or force-disconnect one sensor, carrying
 * the Context and BluetoothAdapter that the connect path needs. The handler keeps at most one
 * queued copy per action and sensor. The remove-all methods leave these tasks in the queue.
 */
package com.elrimex.sensorapi.btTask;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.elrimex.sensorapi.interfaces.IBtSensor;
import com.elrimex.sensorapi.interfaces.IBtTask;

public class ChangeConnectionTask extends BtTask {

    public static final int ACTION_CONNECT = 1;
    public static final int ACTION_DISCONNECT = 2;
    public static final int ACTION_FORCE_DISCONNECT = 3;

    public static final int TIMEOUT = 3000;
    public static final int RETRIES = 0;
    public static final int PRIORITY_CONNECT = BtTask.PRIORITY_LOWEST;
    public static final int PRIORITY_DISCONNECT = BtTask.PRIORITY_HIGH;

    private int action;
    private Context context;

    public Context getContext() { return context; }

    private BluetoothAdapter bluetoothAdapter;

    public BluetoothAdapter getBluetoothAdapter() { return bluetoothAdapter; }

    public int getAction() {
        return action;
    }

    /**
     * Equality ignores context and adapter: only the action and the sensor identifier must match.
     */
    @Override
    public boolean equals(IBtTask task) {
        if (!(task instanceof ChangeConnectionTask)) {
            return false;
        }
        ChangeConnectionTask toCompare = (ChangeConnectionTask)task;
        return
            toCompare.getAction() == this.action &&
            toCompare.getSensor().getIdentifier().equals(this.getSensor().getIdentifier());
    }

    /**
     * Connect gets priority 1 and every other action gets 6, so a queued disconnect or
     * force-disconnect is polled before queued connects.
     */
    public ChangeConnectionTask (int action, IBtSensor s, Context context, BluetoothAdapter bluetoothAdapter) {
        super(
            s,
            TIMEOUT, RETRIES,
            ((action == ACTION_CONNECT) ?PRIORITY_CONNECT : PRIORITY_DISCONNECT));
        this.action = action;
        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;
    }
}
