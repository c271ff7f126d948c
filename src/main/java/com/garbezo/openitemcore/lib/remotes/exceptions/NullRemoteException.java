/*
 * Checked exception with no message or fields; only its type tells callers what failed.
 */
package com.garbezo.openitemcore.lib.remotes.exceptions;

public class NullRemoteException extends Exception {
}
