/*
 * Checked exception carrying nothing but its type: no message, cause or fields.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth.exceptions;

public class BluetoothNotAvailableException extends Exception {
}
