/*
 * Error that Discover fails with while the BLUETOOTH_CONNECT permission is denied.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth.exceptions;

public class BluetoothConnectPermissionException extends Exception {
}
