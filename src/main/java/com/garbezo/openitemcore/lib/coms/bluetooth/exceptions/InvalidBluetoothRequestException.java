/*
 * Error that the V1 controller's trigger emits for an empty event and an empty request.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth.exceptions;

public class InvalidBluetoothRequestException extends Exception {
}
