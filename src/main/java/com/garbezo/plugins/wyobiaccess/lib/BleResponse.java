/*
 * Parses a gate's reply to a BLE request into a numeric result code. Any code other than success
 * also gets a matching exception object. The constructor decodes the bytes, reads the code and
 * maps it through setResult at once. The Builder then adds scan and trigger durations, signal
 * strength and the originating BleRequest.
 */
package com.garbezo.plugins.wyobiaccess.lib;

import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleAccessSuspendedException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleAccessTokenNotFoundException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleDecryptionException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleGateMagicCountsDepletedException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleInvalidMessageType;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleMessageExpiredException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BlePinOutOfRangeException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleWrongGateInfoException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleWrongPinException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleWrongSerialNumberException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.GateMagicLockedBleException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.InvalidBleScheduleException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.UnknownBleResponseException;

import java.nio.charset.StandardCharsets;

@SuppressWarnings("unused")
public class BleResponse {
    /**
     * Result codes as read from the response. Code 8 has no constant, so it maps to
     * UnknownBleResponseException.
     */
    public static final int RESULT_NOT_FOUND_IN_GATEMAGIC = 2;
    public static final int RESULT_GATE_MAGIC_LOCKED = 3;
    public static final int RESULT_ACCESS_SUSPENDED = 4;
    public static final int RESULT_COUNTS_DEPLETED = 5;
    public static final int RESULT_PIN_OUT_OF_RANGE = 6;
    public static final int RESULT_WRONG_PIN = 7;

    public static final int RESULT_WRONG_SERIAL_NUMBER = 9;
    public static final int RESULT_WRONG_GATE_INFO = 10;
    public static final int RESULT_BLE_MESSAGE_EXPIRED = 11;
    public static final int RESULT_INVALID_MESSAGE_TYPE = 12;
    public static final int RESULT_DECRYPTION_FAILED = 13;

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_SCHEDULE_EXCEPTION = 1;

    /**
     * RESULT_OK holds only while no error is set, which happens only for code 0.
     */
    public enum ResultCode {
        RESULT_OK, RESULT_EXCEPTION
    }

    private BleRequest mRequest;
    private String mResponse;
    private long mScanDuration;
    private long mTriggerDuration;
    private int mResponseCode;
    private Exception mError;
    private int mSignalStrength;


    /**
     * Throws if the decoded text is shorter than 23 characters or if the characters at 21 and 22
     * are not hex. The Builder constructor passes that exception on to its caller.
     */
    public BleResponse(byte[] response) {
        this.setResponse(response);
        // Two hex digits at index 21–22, e.g. "0D" → 13 → BleDecryptionException, and "00" →
        // success.
        this.setResponseCode(Integer.parseInt(this.getResponse().substring(21, 23), 16));
        this.setResult(this.getResponseCode());
    }


    /**
     * Only stores the code. mError was set from the constructor's code and is not recomputed, so
     * getResult keeps reflecting the original reply.
     */
    public void setResponseCode(final int code) {
        this.mResponseCode = code;
    }

    public int getResponseCode() {
        return this.mResponseCode;
    }

    /**
     * Decodes as UTF-8, so index 21 used for the code counts characters, not bytes.
     */
    public void setResponse(byte[] response) {
        this.mResponse = new String(response, StandardCharsets.UTF_8);
    }


    public ResultCode getResult() {
        return mError == null ? ResultCode.RESULT_OK : ResultCode.RESULT_EXCEPTION;
    }

    public int getSignalStrength() {
        return mSignalStrength;
    }

    public String getResponse() {
        return this.mResponse;
    }


    /**
     * Leaves mError null only for RESULT_SUCCESS. Every other value, including negative or
     * unlisted ones, stores a new exception instance without throwing it.
     */
    private void setResult(int code) {
        switch (code) {
            case RESULT_SUCCESS:
                break;
            case RESULT_SCHEDULE_EXCEPTION:
                mError = new InvalidBleScheduleException();
                break;
            case RESULT_NOT_FOUND_IN_GATEMAGIC:
                mError = new BleAccessTokenNotFoundException();
                break;
            case RESULT_GATE_MAGIC_LOCKED:
                mError = new GateMagicLockedBleException();
                break;
            case RESULT_ACCESS_SUSPENDED:
                mError = new BleAccessSuspendedException();
                break;
            case RESULT_COUNTS_DEPLETED:
                mError = new BleGateMagicCountsDepletedException();
                break;
            case RESULT_PIN_OUT_OF_RANGE:
                mError = new BlePinOutOfRangeException();
                break;
            case RESULT_WRONG_PIN:
                mError = new BleWrongPinException();
                break;
            case RESULT_WRONG_SERIAL_NUMBER:
                mError = new BleWrongSerialNumberException();
                break;
            case RESULT_WRONG_GATE_INFO:
                mError = new BleWrongGateInfoException();
                break;
            case RESULT_BLE_MESSAGE_EXPIRED:
                mError = new BleMessageExpiredException();
                break;
            case RESULT_INVALID_MESSAGE_TYPE:
                mError = new BleInvalidMessageType();
                break;
            case RESULT_DECRYPTION_FAILED:
                mError = new BleDecryptionException();
                break;
            default:
                mError = new UnknownBleResponseException(code);
                break;
        }
    }

    public Exception getError() {
        return this.mError;
    }

    public void setScanDuration(long d) {
        this.mScanDuration = d;
    }

    public void setSignalStrength(int d) {
        this.mSignalStrength = d;
    }

    public void setTriggerDuration(long d) {
        this.mTriggerDuration = d;
    }

    public void setRequest(BleRequest request) {
        this.mRequest = request;
    }


    public BleRequest getRequest() {
        return this.mRequest;
    }


    /**
     * A request must be set through Builder.build or setRequest first; otherwise mRequest is null
     * and this throws. The response details are appended after the request's own summary.
     */
    @Override
    public String toString() {
        return this.mRequest.toString() +
                "\nScan Duration (" + mScanDuration + "ms) " +
                "\nTrigger Duration (" + mTriggerDuration + "ms) " +
                "\nRaw Response: " + this.getResponse() +
                "\nResponse Code: " + this.getResponseCode() +
                "\nSignal Strength: (" + mSignalStrength + ")";
    }


    // Builder
    // -------------------------------------------------------------------------------
    public static class Builder {
        /**
         * Setters and build all act on this single instance, which the constructor parses
         * immediately.
         */
        private BleResponse mInstance;

        public Builder(byte[] response) {
            mInstance = new BleResponse(response);
        }


        public Builder setScanDuration(long d) {
            mInstance.setScanDuration(d);
            return this;
        }

        public Builder setTriggerDuration(long d) {
            mInstance.setTriggerDuration(d);
            return this;
        }

        public Builder setSignalStrength(int s) {
            mInstance.setSignalStrength(s);
            return this;
        }

        /**
         * Only attaches the request and returns the same instance, so calling build twice yields
         * one shared object.
         */
        public BleResponse build(BleRequest request) {
            mInstance.setRequest(request);
            return mInstance;
        }
    }
}
