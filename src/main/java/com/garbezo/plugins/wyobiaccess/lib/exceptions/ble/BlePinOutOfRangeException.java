/*
 * Checked exception with no message or fields; only its type tells callers what failed.
 */
package com.garbezo.plugins.wyobiaccess.lib.exceptions.ble;

public class BlePinOutOfRangeException extends Exception {
}
