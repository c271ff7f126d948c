/*
 * Returns the Android API level of the device it runs on.
 */
package com.garbezo.openitemcore.lib.utils;

public class BuildHelper {

    public static int getSDKVersion(){
        return android.os.Build.VERSION.SDK_INT;
    }
}
