/*
 * Error that the SDK 19 manager's permission check gives while fine location is denied.
 */
package com.garbezo.openitemcore.lib.exceptions;

public class PermissionLocationException extends Exception {
}
