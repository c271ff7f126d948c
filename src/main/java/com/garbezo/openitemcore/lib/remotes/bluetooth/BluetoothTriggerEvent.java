/*
 * Record of one attempt at an access point, holding duration, signal strength, status code, log
 * lines and error. Each setter returns the same object, so the calls chain before the record is
 * handed to addTriggerEvent.
 */
package com.garbezo.openitemcore.lib.remotes.bluetooth;

/**
 * Sub-event of a remote trigger event: one attempt at the access point.
 */
public class BluetoothTriggerEvent {
    private long mTriggerDuration;
    private int mRSSI;
    private int mResult;
    private final StringBuilder mLog = new StringBuilder();
    private Throwable mError;

    public BluetoothTriggerEvent setTriggerDuration(long triggerDuration) {
        mTriggerDuration = triggerDuration;
        return this;
    }

    public BluetoothTriggerEvent setRSSI(int rssi) {
        mRSSI = rssi;
        return this;
    }

    /**
     * The access point's status code, 0 for success.
     */
    public BluetoothTriggerEvent setResult(int result) {
        mResult = result;
        return this;
    }

    /**
     * Parts are joined with no separator, so callers supply their own spaces, and each call adds a
     * newline; for example, log("RSSI ", "-50") appends "RSSI -50\n".
     */
    public BluetoothTriggerEvent log(String... messages) {
        mLog.append(String.join("", messages)).append("\n");
        return this;
    }

    public BluetoothTriggerEvent setError(Throwable error) {
        mError = error;
        return this;
    }

    public Throwable getError() {
        return mError;
    }
}
