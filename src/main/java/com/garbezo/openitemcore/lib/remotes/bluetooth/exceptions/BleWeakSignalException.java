/*
 * Checked exception with only the default constructor, so it carries no message.
 */
package com.garbezo.openitemcore.lib.remotes.bluetooth.exceptions;

public class BleWeakSignalException extends Exception {
}
