package com.garbezo.openitemcore.lib.remotes.bluetooth;

import com.garbezo.openitemcore.lib.remotes.IRemote;
import com.garbezo.openitemcore.lib.remotes.events.RemoteTriggerEvent;

import java.util.UUID;

/**
 * Trigger event of a Bluetooth remote, with what the access point request needs besides the
 * remote: a transaction ID, the message type, the contact GUID and the extra data.
 */
public class BluetoothRemoteTriggerEvent extends RemoteTriggerEvent {
    /**
     * Random per event and final, so every attempt made with this event carries the same TID.
     */
    private final UUID mTID = UUID.randomUUID();
    private final int mMessageType;
    private final String mContactGUID;
    private final String mExtraData;

    /**
     * The remote may be null; getRemoteId then returns null instead of throwing.
     */
    public BluetoothRemoteTriggerEvent(IRemote remote, int messageType, String contactGUID, String extraData) {
        super(remote);
        mMessageType = messageType;
        mContactGUID = contactGUID;
        mExtraData = extraData;
    }

    public UUID getTID() {
        return mTID;
    }

    public int getMessageType() {
        return mMessageType;
    }

    public String getContactGUID() {
        return mContactGUID;
    }

    public String getExtraData() {
        return mExtraData;
    }
}
