/*
 * Checked exception carrying nothing but its type: no message, cause or fields.
 */
package com.garbezo.plugins.wyobiaccess.lib.exceptions.ble;

public class BleAccessTokenNotFoundException extends Exception {
}
