package com.garbezo.plugins.wyobiaccess.lib.exceptions.ble;

/**
 * The access point answered with a status code that has no known meaning.
 */
public class UnknownBleResponseException extends Exception {
    /**
     * The message carries the raw code, for example "Unknown Ble Response: 42".
     */
    public UnknownBleResponseException(int code) {
        super("Unknown Ble Response: " + code);
    }
}
