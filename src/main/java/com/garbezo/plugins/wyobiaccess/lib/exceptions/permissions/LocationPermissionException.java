/*
 * Checked exception carrying nothing but its type: no message, cause or fields.
 */
package com.garbezo.plugins.wyobiaccess.lib.exceptions.permissions;

public class LocationPermissionException extends Exception {
}
