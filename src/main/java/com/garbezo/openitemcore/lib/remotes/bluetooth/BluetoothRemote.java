/*
 * Extends Remote with Bluetooth settings kept in its Extras map under fixed keys: pass key, MAC
 * address, signal strength and signal threshold, while the APID maps onto the short name. The
 * getters fall back to defaults when an entry is missing, and the nested Builder fills one
 * instance that build hands back. BluetoothTriggerStrategy reads these values to gate and address
 * each trigger attempt.
 */
package com.garbezo.openitemcore.lib.remotes.bluetooth;

import androidx.annotation.NonNull;

import com.garbezo.openitemcore.lib.remotes.IRemote;
import com.garbezo.openitemcore.lib.remotes.Remote;

public class BluetoothRemote extends Remote {
    private static final String TAG = "BluetoothRemote";

    private static final String EXTRA_KEY = "EXTRA_KEY";
    private static final String EXTRA_MAC_ADDRESS = "EXTRA_MAC_ADDRESS";
    private static final String EXTRA_RSSI = "EXTRA_RSSI";
    private static final String EXTRA_SIGNAL_THRESHOLD = "EXTRA_SIGNAL_THRESHOLD";

    public static class Builder {


        /**
         * build returns this same instance rather than a copy, so setters called on the Builder
         * afterwards still change the built remote.
         */
        private BluetoothRemote mInstance;

        public Builder() {
            mInstance = new BluetoothRemote();
        }

        /**
         * Builder pattern for Remote.setKey. Binds a secure pass key to the remote.
         */
        public Builder setKey(@NonNull String key)
        {
            mInstance.setKey(key);
            return this;
        }

        /**
         * Setter for the broadcast / send APID.
         */
        public Builder setAPID(@NonNull String APID)
        {
            mInstance.setAPID(APID);
            return this;
        }

        /**
         * Setter for the barcode (Id).
         */
        public Builder setBarcode(@NonNull String barcode)
        {
            mInstance.setBarcode(barcode);
            return this;
        }

        /**
         * Stores the MAC extra, not the address field inherited from Remote, so getAddress is left
         * unchanged.
         */
        public Builder setAddress(String macAddress)
        {
            mInstance.setMacAddress(macAddress);
            return this;
        }

        public IRemote build()
        {
            return mInstance;
        }
    }

    public IRemote setSignalThreshold(int threshold)
    {
        putExtra(EXTRA_SIGNAL_THRESHOLD, threshold);
        return this;
    }

    public BluetoothRemote setMacAddress(String macAddress)
    {
        putExtra(EXTRA_MAC_ADDRESS, macAddress);
        return this;
    }
    public BluetoothRemote setRSSI(int rssi)
    {
        putExtra(EXTRA_RSSI, rssi);
        return this;
    }

    public int getRSSI(){

        // Values are autoboxed by putExtra and unboxed here; an unset RSSI reads as 0.
        if (getExtra(EXTRA_RSSI) != null)
            return (int)getExtra(EXTRA_RSSI);

        return 0;
    }

    public String getMacAddress(){

        Object macAddress = getExtra(EXTRA_MAC_ADDRESS);
        if (macAddress != null)
            return (String)macAddress;

        return "";
    }

    public int getSignalThreshold(){

        if (getExtra(EXTRA_SIGNAL_THRESHOLD) != null)
            return (int)getExtra(EXTRA_SIGNAL_THRESHOLD);

        // With no threshold set, -100 applies; an unset RSSI of 0 therefore passes the weak-signal
        // check, since 0 is not below -100.
        return -100;
    }

    /*
     * BluetoothRemote.setKey
     * Binds a secure pass key to the remote.
     */
    public BluetoothRemote setKey(String key)
    {
        putExtra(EXTRA_KEY, key);
        return this;
    }

    public String getKey()
    {
        Object key = getExtra(EXTRA_KEY);
        if (key != null)
            return (String)key;

        return "";
    }


    /**
     * BluetoothRemote.setAPID : Setter for the broadcast / send APID.
     */
    public BluetoothRemote setAPID(String APID)
    {
        setShortName(APID);
        return this;
    }
}
