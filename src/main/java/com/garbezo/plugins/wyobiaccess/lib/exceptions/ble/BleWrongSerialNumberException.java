/*
 * Checked exception with only the default constructor, so it carries no message.
 */
package com.garbezo.plugins.wyobiaccess.lib.exceptions.ble;

public class BleWrongSerialNumberException extends Exception {
}
