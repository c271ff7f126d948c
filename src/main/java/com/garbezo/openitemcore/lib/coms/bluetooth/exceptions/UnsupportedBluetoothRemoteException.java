/*
 * Error that Trigger emits for an access point name it does not accept, before any access point is
 * reached.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth.exceptions;

public class UnsupportedBluetoothRemoteException extends Exception {
}
