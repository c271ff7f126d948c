/*
 * Error that Discover fails with while the Bluetooth adapter is turned off.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth.exceptions;

public class BluetoothDisabledException extends Exception {
}
