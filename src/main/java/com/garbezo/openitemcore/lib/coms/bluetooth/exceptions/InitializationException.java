/*
 * Thrown by getInstance, and emitted by ObserveStateChanges, while init has not created the
 * manager.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth.exceptions;

public class InitializationException extends Exception {
}
