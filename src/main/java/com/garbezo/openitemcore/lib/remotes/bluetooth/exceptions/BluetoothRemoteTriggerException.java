package com.garbezo.openitemcore.lib.remotes.bluetooth.exceptions;

import com.garbezo.openitemcore.lib.remotes.events.IRemoteTriggerEvent;

/**
 * The Bluetooth trigger of a remote failed and no retry is left.
 */
public class BluetoothRemoteTriggerException extends Exception {
    public BluetoothRemoteTriggerException(IRemoteTriggerEvent event) {
        // A null remote ID shows as "(null)" in the message.
        super("Bluetooth Remote Trigger Failed (" + event.getRemoteId() + ")");
    }
}
