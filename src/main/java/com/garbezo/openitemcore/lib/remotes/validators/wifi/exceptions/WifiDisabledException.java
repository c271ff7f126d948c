/*
 * Checked exception carrying nothing but its type: no message, cause or fields.
 */
package com.garbezo.openitemcore.lib.remotes.validators.wifi.exceptions;

public class WifiDisabledException extends Exception {
}
