/*
 * Checked exception with no message or fields; only its type tells callers what failed.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth.exceptions;

public class BluetoothAPNotFoundException extends Exception {
}
