/*
 * Queue task that reports a disconnection, with its reason code and text, to the delegate's
 * onDisconnected on the main thread at the lowest priority. It carries a placeholder Sensor
 * because no device operation runs. taskHandling calls the delegate and clears the task inline, so
 * its timeout never arms a watchdog.
 */
package com.elrimex.sensorapi.btTask;

import com.elrimex.sensorapi.Sensor;
import com.elrimex.sensorapi.interfaces.IBtTask;
import com.elrimex.sensorapi.interfaces.IControllerDelegate;

public class CallOnDisconnectedDelegateTask extends BtTask {

    private IControllerDelegate delegate;
    private String id;
    private int reason;
    private String reasonText;

    public IControllerDelegate getDelegate() {
        return delegate;
    }

    public String getId() {
        return id;
    }

    public int getReason() {
        return reason;
    }

    public String getReasonText() {
        return reasonText;
    }

    public static final int TIMEOUT = 2000;
    public static final int RETRIES = 0;
    public static final int PRIORITY = BtTask.PRIORITY_LOWEST;

    public CallOnDisconnectedDelegateTask (IControllerDelegate delegate, String id, int reason, String reasonText) {
        super(new Sensor("(NULL)", null, null), TIMEOUT, RETRIES, PRIORITY);

        this.delegate = delegate;
        this.id = id;
        this.reason = reason;
        this.reasonText = reasonText;
    }

    /**
     * Equality looks only at the id, so the reason and the reason text are ignored.
     */
    @Override
    public boolean equals(IBtTask task) {
        if (!(task instanceof CallOnDisconnectedDelegateTask)) {
            return false;
        }

        CallOnDisconnectedDelegateTask toCompare = (CallOnDisconnectedDelegateTask)task;
        return toCompare.getId().equals(id);
    }
}
