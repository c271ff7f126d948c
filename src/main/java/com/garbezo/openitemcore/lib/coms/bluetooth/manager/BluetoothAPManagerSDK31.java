/*
 * Handles permissions from API 31 on, where scanning and connecting need their own runtime grants
 * on top of fine location. The check tests location, then BLUETOOTH_SCAN, then BLUETOOTH_CONNECT,
 * and returns the first one missing. The base class maps that exception to a BluetoothState, and
 * the Completable form wraps the same result.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth.manager;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.BluetoothConnectPermissionException;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.BluetoothScanPermissionException;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.BluetoothUnsupportedException;
import com.garbezo.openitemcore.lib.exceptions.PermissionLocationException;

import io.reactivex.Completable;

public class BluetoothAPManagerSDK31 extends BluetoothAPManager {

    private static final String TAG = "BluetoothAPManagerSDK31";

    public BluetoothAPManagerSDK31(Context ctx){
        super(ctx);
    }

    /**
     * The order matters. With nothing granted, callers see PermissionLocationException, so the
     * location state is reported before either nearby-device state. With only location granted,
     * the result is BluetoothScanPermissionException.
     */
    public  Exception _hasRequiredPermissions(Context ctx){
        debug("BluetoothAPManagerSDK31", "VERIFY: hasRequiredPermissions");
        if(ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            debug("BluetoothAPManagerSDK31", "EXCEPTION: Location Permission Exception");
            return new PermissionLocationException();
        } else if(ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            debug("BluetoothAPManagerSDK31", "EXCEPTION: Bluetooth Scan Exception");
            return new BluetoothScanPermissionException();
        } else if(ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            debug("BluetoothAPManagerSDK31", "EXCEPTION: Bluetooth Connect Exception");
            return new BluetoothConnectPermissionException();
        } else{
            return null;
        }
    }

    /**
     * Wraps _hasRequiredPermissions, so the Completable and the base class state mapping report
     * the same missing permission.
     */
    public Completable hasRequiredPermissions(Context ctx){
        debug("BluetoothAPManagerSDK31", "VERIFY: hasRequiredPermissions");
        Exception ex =  _hasRequiredPermissions(ctx);
        if(ex != null){

            return Completable.error(ex);
        } else{
            return Completable.complete();
        }
    }

    /**
     * Asks for all four permissions in one prompt, including the legacy BLUETOOTH permission
     * alongside the newer scan and connect grants.
     */
    public void requestPermissions(@NonNull ActivityResultLauncher<String[]> requestPermissionActivity){
        debug("BluetoothAPManagerSDK31", "REQUEST: Request Permissions");
        // OI RunTime Request Permissions
        requestPermissionActivity.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH});
    }

    /**
     * From API 31 the enable prompt needs BLUETOOTH_CONNECT. Without that grant the method returns
     * without launching anything and without an error.
     */
    public void enableBluetooth(Context ctx, ActivityResultLauncher<Void> requestEnableBTActivity) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) { // Device Doesnt Support Bluetooth
            throw new BluetoothUnsupportedException();
        } else {
            if (!adapter.isEnabled()) {
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    requestEnableBTActivity.launch(null);
                }
            }
        }
    }

    public String getPermissionRequestMessage(){
        return "Bluetooth Feature Requires Bluetooth to be Enabled, as well as the Nearby Devices and Location Permissions";
    }

}
