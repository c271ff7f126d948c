/*
 * Chooses the manager subclass by platform level. API 31 and above get the variant that also
 * checks the nearby-device permissions.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth.manager;

import android.content.Context;
import android.os.Build;

public class BluetoothAPManagerFactory {

    protected static BluetoothAPManager getBluetoothManager(Context ctx){
       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
           return new BluetoothAPManagerSDK31(ctx);
       } else{
           return new BluetoothAPManagerSDK19(ctx);
       }
    }
}
