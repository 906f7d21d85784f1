/*
 * Queue task that calls the delegate's onConnected with a sensor id on the main thread at the
 * lowest priority. It carries a placeholder Sensor because it targets no device. taskHandling
 * completes it inline, so no watchdog is armed for it.
 */
package com.elrimex.sensorapi.btTask;

import com.elrimex.sensorapi.Sensor;
import com.elrimex.sensorapi.interfaces.IBtTask;
import com.elrimex.sensorapi.interfaces.IControllerDelegate;

public class CallOnConnectedDelegate extends BtTask {

    private IControllerDelegate delegate;
    private String id;

    public IControllerDelegate getDelegate() {
        return delegate;
    }

    public String getId() {
        return id;
    }

    public static final int TIMEOUT = 2000;
    public static final int RETRIES = 0;
    public static final int PRIORITY = BtTask.PRIORITY_LOWEST;

    public CallOnConnectedDelegate (IControllerDelegate delegate, String id) {
        super(new Sensor("(NULL)", null, null), TIMEOUT, RETRIES, PRIORITY);

        this.delegate = delegate;
        this.id = id;
    }

    /**
     * Two such tasks are equal when their ids match.
     */
    @Override
    public boolean equals(IBtTask task) {
        if (!(task instanceof CallOnConnectedDelegate)) {
            return false;
        }

        CallOnConnectedDelegate toCompare = (CallOnConnectedDelegate)task;
        return toCompare.getId().equals(this.id);
    }
}
