package com.garbezo.openitemcore.lib.coms.bluetooth.events;

import com.garbezo.plugins.wyobiaccess.lib.BleResponse;

import java.nio.charset.StandardCharsets;

/**
 * One trigger of a Bluetooth access point: the request it was built from, its log, and the access
 * point's answer with its status code.
 */
public class TriggerEvent {
    /**
     * Request fields are written only through Builder, before build hands the event out.
     */
    private String mTID;
    private String mAPID;
    private String mAddress;
    private int mRelay;
    private int mMessageType;
    private String mContactGUID;
    private String mSerialNo;
    private String mExtraData;
    private int mRSSI;
    private final StringBuilder mEventLog = new StringBuilder();
    private String mResult;
    /**
     * Stays -1 until setResult runs, so -1 means no answer has been read yet.
     */
    private int mResultCode = -1;
    private long mDuration;
    private Throwable mError;

    /**
     * Private, so instances come only from Builder.build.
     */
    private TriggerEvent() {
    }

    /**
     * Appends the given parts as one line to the event log.
     */
    public void log(String... messages) {
        // Parts are joined with no separator: log("a", "b") appends "ab\n".
        mEventLog.append(String.join("", messages)).append("\n");
    }

    public String getEventLog() {
        return mEventLog.toString();
    }

    /**
     * Keeps the access point's answer; its status code (0 = success) is read as BleResponse reads
     * it, and a non-zero code sets the error that the code stands for.
     */
    public void setResult(byte[] result) {
        // This string is only for reading; the status code comes from the raw bytes through
        // BleResponse.
        mResult = new String(result, StandardCharsets.UTF_8);
        BleResponse response = new BleResponse(result);
        mResultCode = response.getResponseCode();
        // A null error keeps any error set earlier through setError, so a success answer does not
        // clear it.
        if (response.getError() != null) {
            mError = response.getError();
        }
    }

    public String getResult() {
        return mResult;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setError(Throwable error) {
        mError = error;
    }

    public Throwable getError() {
        return mError;
    }

    public int getRSSI() {
        return mRSSI;
    }

    /**
     * Every setter writes into one shared instance and build returns that same object, so a setter
     * called after build still changes the built event.
     */
    public static class Builder {
        private final TriggerEvent mInstance = new TriggerEvent();

        public Builder setTID(String tid) {
            mInstance.mTID = tid;
            return this;
        }

        public Builder setAPID(String apid) {
            mInstance.mAPID = apid;
            return this;
        }

        public Builder setAddress(String address) {
            mInstance.mAddress = address;
            return this;
        }

        public Builder setRelay(int relay) {
            mInstance.mRelay = relay;
            return this;
        }

        public Builder setMessageType(int messageType) {
            mInstance.mMessageType = messageType;
            return this;
        }

        public Builder setContactGUID(String contactGUID) {
            mInstance.mContactGUID = contactGUID;
            return this;
        }

        public Builder setSerialNo(String serialNo) {
            mInstance.mSerialNo = serialNo;
            return this;
        }

        public Builder setExtraData(String extraData) {
            mInstance.mExtraData = extraData;
            return this;
        }

        public Builder setRSSI(int rssi) {
            mInstance.mRSSI = rssi;
            return this;
        }

        public TriggerEvent build() {
            return mInstance;
        }
    }
}
