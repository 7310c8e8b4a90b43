/*
 * Keeps the application's lifecycle state in one shared Observable and sends each real state
 * change to observers as its int code. An observer added after the state has reached
 * STATUS_STARTED is told at once, so registering late still delivers the start event.
 */
package org.lorvalix.bsp.listener.observe;

import java.util.Observable;
import java.util.Observer;

/**
 * 表示应用状态。
 */
public class ApplicationStatus extends Observable {

    /**
     * 表示应用正在启动。
     */
    public static final int STATUS_STARTING = 0;

    /**
     * 表示应用已启动。
     */
    public static final int STATUS_STARTED = 1;

    /**
     * 表示应用正在停止。
     */
    public static final int STATUS_STOPPING = 2;

    /**
     * 表示应用已停止。
     */
    public static final int STATUS_STOPPED = 3;

    /**
     * The state stays STATUS_STARTING until setStatus is first called.
     */
    private int status = STATUS_STARTING;

    private static ApplicationStatus instance = new ApplicationStatus();

    @Override
    public void addObserver(Observer o) {
        super.addObserver(o);
        if(status == STATUS_STARTED) {
            // This goes straight to the new observer and skips the changed flag. It happens only
            // for STARTED, so an observer added while STOPPING or STOPPED gets no call.
            o.update(this, STATUS_STARTED);
        }
    }

    /**
     * 设置状态。
     * @param status STATUS_STARTING || STATUS_STARTED || STATUS_STOPPING || STATUS_STOPPED
     */
    public void setStatus(int status) {
        // Only a real change sets the flag. notifyObservers sends nothing while the flag is unset,
        // so setting STARTED twice in a row notifies observers once.
        if(this.status != status) {
            setChanged();
        }
        this.status = status;
        notifyObservers(status);
    }

    /**
     * 获取状态。
     * @return STATUS_STARTING || STATUS_STARTED || STATUS_STOPPING || STATUS_STOPPED
     */
    public int getStatus() {
        return this.status;
    }

    /**
     * 获取实例。
     * @return ApplicationStatus
     */
    public static ApplicationStatus getInstance() {
        return instance;
    }

}
