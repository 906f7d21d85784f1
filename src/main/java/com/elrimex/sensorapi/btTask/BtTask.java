/*
 * Base for queued Bluetooth tasks: it stores the target sensor, a timeout in milliseconds for the
 * handler's watchdog, a retry budget, and a priority from 1 (lowest) to 7 (highest) that orders
 * the handler's queue.
 */
package com.elrimex.sensorapi.btTask;

import com.elrimex.sensorapi.interfaces.IBtSensor;
import com.elrimex.sensorapi.interfaces.IBtTask;

public abstract class BtTask implements IBtTask {
    int timeout;
    int retryCount;
    IBtSensor sensor;
    int priority;

    public int getTimeout() {
        return timeout;
    }

    public IBtSensor getSensor() {
        return sensor;
    }

    /**
     * Decrements before testing, so a task built with 0 retries goes to -1 and one built with 1
     * goes to 0; both return false and are not restarted.
     */
    public boolean decrementRetryCount() {
        retryCount--;
        return retryCount > 0;
    }

    public int getPriority() {
        return priority;
    }

    public static final int PRIORITY_LOWEST = 1;
    public static final int PRIORITY_LOW = 2;
    public static final int PRIORITY_BELOW_NORMAL = 3;
    public static final int PRIORITY_NORMAL = 4;
    public static final int PRIORITY_ABOVE_NORMAL = 5;
    public static final int PRIORITY_HIGH = 6;
    public static final int PRIORITY_HIGHEST = 7;

    BtTask(IBtSensor sensor, int timeout, int retries, int priority) {
        this.sensor = sensor;
        this.timeout = timeout;
        this.retryCount = retries;
        this.priority = priority;
    }
}
