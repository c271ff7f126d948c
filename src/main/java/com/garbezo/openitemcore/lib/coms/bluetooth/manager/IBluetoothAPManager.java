/*
 * An empty interface with no members. It declares nothing for the manager classes to implement.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth.manager;

public interface IBluetoothAPManager {
}
