/*
 * Error type that Discover fails with while the fine location permission is denied.
 */
package com.garbezo.openitemcore.exceptions;

public class LocationPermissionException extends Exception {
}
