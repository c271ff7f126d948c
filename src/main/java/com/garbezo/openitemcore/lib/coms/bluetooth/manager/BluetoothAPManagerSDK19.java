/*
 * Handles permissions below API 31, where scanning needs only fine location. The
 * exception-returning check drives both the Completable form and the base class state mapping.
 * Enabling launches the system prompt only when an adapter exists and is turned off.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth.manager;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.BluetoothUnsupportedException;
import com.garbezo.openitemcore.lib.exceptions.PermissionLocationException;

import io.reactivex.Completable;

public class BluetoothAPManagerSDK19  extends  BluetoothAPManager {

    /**
     * Hides the base TAG inside this class. Messages sent through the base debug method still use
     * the base tag.
     */
    private static final String TAG = "BluetoothAPManagerSDK19";

    public BluetoothAPManagerSDK19(Context ctx){
        super(ctx);
    }

    @Override
    public void enableBluetooth(Context ctx, ActivityResultLauncher<Void> requestEnableBTActivity) throws Exception {
        Log.d(TAG, "Enable Bluetooth");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) { // Device Doesnt Support Bluetooth
            throw new BluetoothUnsupportedException();
        } else {
            if (!adapter.isEnabled()) {
                // The launcher takes no input, so null is passed.
                requestEnableBTActivity.launch(null);
            }
        }
    }

    /**
     * Only ACCESS_FINE_LOCATION decides the result. null means granted, and
     * PermissionLocationException means it is missing.
     */
    public Exception _hasRequiredPermissions(Context ctx) {
        Log.d("BleScan", "Has Required Permissions");
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d("BleScan", "Location Permission Exception");
            return new PermissionLocationException();
        } else{
            return null;
        }
    }

    /**
     * Wraps the check above, so both forms always agree.
     */
    public Completable hasRequiredPermissions(Context ctx){
        Log.d("BleScan", "Has Required Permissions");
        Exception ex =  _hasRequiredPermissions(ctx);
        if(ex != null){
            return Completable.error(ex);
        } else{
            return Completable.complete();
        }
    }

    /**
     * Requests fine location together with the legacy BLUETOOTH permission in one prompt.
     */
    public void requestPermissions(@NonNull ActivityResultLauncher<String[]> requestPermissionActivity){
        // OI RunTime Request Permissions
        requestPermissionActivity.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH});
    }

    public String getPermissionRequestMessage(){
        return "Remotes Feature Requires that Location Permissions are Granted & Bluetooth is Enabled";
    }
}
