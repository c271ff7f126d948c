package com.garbezo.openitemcore.lib.coms.bluetooth.exceptions;

/**
 * Discovery could not run; the code says why (1: another scan holds the scan lock).
 */
public class DiscoveryException extends Exception {
    public DiscoveryException(int code) {
        // For code 1 the message reads "Discovery Exception: 1".
        super("Discovery Exception: " + code);
    }
}
