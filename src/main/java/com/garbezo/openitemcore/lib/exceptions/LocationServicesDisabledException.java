/*
 * Error that Discover fails with while the phone's location services are off.
 */
package com.garbezo.openitemcore.lib.exceptions;

public class LocationServicesDisabledException extends Exception {
}
