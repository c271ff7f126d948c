/*
 * Checked exception with only the default constructor, so it carries no message.
 */
package com.garbezo.openitemcore.lib.remotes.validators.wifi.exceptions;

public class WifiProximityValidationException extends Exception {
}
