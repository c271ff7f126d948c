/*
 * Checked exception carrying nothing but its type: no message, cause or fields.
 */
package com.garbezo.openitemcore.lib.exceptions;

public class UnhandledException extends Exception {
}
