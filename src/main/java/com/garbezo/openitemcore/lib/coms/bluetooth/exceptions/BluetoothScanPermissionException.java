/*
 * Error that Discover fails with while the BLUETOOTH_SCAN permission is denied.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth.exceptions;

public class BluetoothScanPermissionException extends Exception {
}
