/*
 * Checked exception with only the default constructor, so it carries no message.
 */
package com.garbezo.plugins.wyobiaccess.lib.exceptions.location;

public class LocationServicesDisabledException extends Exception {
}
