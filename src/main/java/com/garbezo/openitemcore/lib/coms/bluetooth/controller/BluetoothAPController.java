/*
 * Routes trigger requests for Bluetooth remotes to one of two version-specific controllers and
 * merges their scan filters. Controllers are asked in list order, V1 before V2, whether they
 * support the device name. When the name is empty, the MAC address is used instead, and a live
 * connection probe for one characteristic decides between V1 and V2. Lookup failures and other
 * exceptions come back as an errored Single, so callers receive failures through the stream.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth.controller;

import android.content.Context;
import android.util.Log;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.garbezo.openitemcore.lib.coms.bluetooth.events.TriggerEvent;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.UnsupportedBluetoothRemoteException;
import com.garbezo.openitemcore.lib.utils.StringHelper;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothAPController {
    private final List<IBluetoothAPController> mControllers = new ArrayList<>();

    /**
     * Filled lazily by init, but the public constructor can still build separate instances.
     */
    private static BluetoothAPController mInstance = null;

    /**
     * The order of these adds is the lookup priority, so V1 gets the first chance to claim a
     * device.
     */
    public BluetoothAPController(Context context) {
        mControllers.add(BluetoothAPControllerV1.init(context));
        mControllers.add(BluetoothAPControllerV2.init(context));
    }

    public static BluetoothAPController init(Context context) {
        // Later calls return the first instance and ignore the context they pass.
        if (mInstance == null) mInstance = new BluetoothAPController(context);

        return mInstance;
    }

    /**
     * Returns the first controller whose supports(name) is true, and throws if none matches.
     */
    private IBluetoothAPController getController(String name) throws UnsupportedBluetoothRemoteException {
        for (IBluetoothAPController controller : mControllers) {
            if (controller.supports(name)) {
                return controller;
            }
        }

        throw new UnsupportedBluetoothRemoteException();
    }

    /**
     * Each controller that claims the MAC opens a connection and blocks until the characteristic
     * lookup emits or fails. Success selects a V1 controller and failure selects a V2 one. A
     * controller of the wrong kind for the outcome is skipped. For example, if V1 claims the
     * address but the lookup fails, the loop moves on to V2, which probes again with its own
     * connection.
     */
    private IBluetoothAPController getControllerWithMacAddress(String macAddress, Context context) throws UnsupportedBluetoothRemoteException {
        for (IBluetoothAPController controller : mControllers) {
            if (controller.supportsMacAddress(macAddress)) {
                // A fresh client is created for every controller that matches.
                RxBleClient client = RxBleClient.create(context);

                RxBleDevice device = client.getBleDevice(macAddress);

                try {
                    // a v1 remote exposes this characteristic, otherwise fall back to v2; looked up
                    // while the connection is still open
                    device.establishConnection(false).flatMapSingle(connection -> connection.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"))).blockingFirst();

                    if (controller instanceof BluetoothAPControllerV1) return controller;
                } catch (Exception ex) {
                    Log.d("BluetoothAPController", "Characteristics for v1 not found: " + ex.getMessage());

                    if (controller instanceof BluetoothAPControllerV2) return controller;
                }
            }
        }

        throw new UnsupportedBluetoothRemoteException();
    }

    public Single<TriggerEvent> trigger(Context context, RxBleClient rxBleClient, String tid, String deviceName, String cipherKey, int relay, int messageType, String contactGuid, String serialNo, String extraData, ScanResult result) throws UnsupportedBluetoothRemoteException {
        try {
            // Exceptions, including an unsupported name, are caught and returned as Single.error.
            return getController(deviceName).trigger(context, rxBleClient, tid, deviceName, cipherKey, relay, messageType, contactGuid, serialNo, extraData, result);
        } catch (Exception e) {
            return Single.error(e);
        }
    }

    public Single<TriggerEvent> trigger(Context context, RxBleClient rxBleClient, String tid, String deviceName, String cipherKey, int relay, int messageType, String contactGuid, String serialNo, String extraData, int rssi, RxBleDevice bleDevice) throws UnsupportedBluetoothRemoteException {
        try {
            // A null or empty name falls back to MAC-based selection, which may block while it
            // connects.
            if (!StringHelper.isNullOrEmpty(deviceName)) {
                return getController(deviceName).trigger(context, rxBleClient, tid, deviceName, cipherKey, relay, messageType, contactGuid, serialNo, extraData, rssi, bleDevice);
            }

            return getControllerWithMacAddress(bleDevice.getMacAddress(), context).trigger(context, rxBleClient, tid, deviceName, cipherKey, relay, messageType, contactGuid, serialNo, extraData, rssi, bleDevice);
        } catch (Exception e) {
            return Single.error(e);
        }
    }

    public Single<TriggerEvent> trigger(RxBleClient rxBleClient, TriggerEvent triggerEvent, RxBleDevice bleDevice, byte[] request) throws UnsupportedBluetoothRemoteException {
        try {
            // The controller is chosen by the name the device itself reports.
            return getController(bleDevice.getName()).trigger(rxBleClient, triggerEvent, bleDevice, request);
        } catch (Exception e) {
            return Single.error(e);
        }
    }

    public List<ScanFilter> getScanFilters() {
        List<ScanFilter> scanFilters = new ArrayList<>();

        // Filters are concatenated in controller order, and duplicates are kept.
        for (IBluetoothAPController controller : mControllers) {
            scanFilters.addAll(controller.getScanFilters());
        }

        return scanFilters;
    }
}
