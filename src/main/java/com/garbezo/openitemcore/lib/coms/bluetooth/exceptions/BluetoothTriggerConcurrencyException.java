/*
 * Error of a trigger that is refused because another trigger is still running.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth.exceptions;

public class BluetoothTriggerConcurrencyException extends Exception {
}
