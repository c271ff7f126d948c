/*
 * Checked exception with only the default constructor, so it carries no message.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth.exceptions;

public class BluetoothUnsupportedException extends Exception {
}
