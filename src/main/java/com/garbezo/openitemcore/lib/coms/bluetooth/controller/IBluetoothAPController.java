/*
 * Declares what a Bluetooth access point controller offers: three trigger overloads that each
 * yield a Single of TriggerEvent, the UUIDs for the service, notification and write
 * characteristics, scan filters, and checks on device names and MAC addresses. In
 * BluetoothAPControllerV2 the overloads chain from a ScanResult, to a device with RSSI, and then
 * to raw bytes.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth.controller;

import android.content.Context;
import android.os.ParcelUuid;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.garbezo.openitemcore.lib.coms.bluetooth.events.TriggerEvent;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.UnsupportedBluetoothRemoteException;

import io.reactivex.Single;

import java.util.List;
import java.util.UUID;

public interface IBluetoothAPController {
    Single<TriggerEvent> trigger(Context context, RxBleClient rxBleClient, String tid, String securityCode, String cipherKey, int relay, int messageType, String guid, String serialNo, String extraData, ScanResult scanResult) throws UnsupportedBluetoothRemoteException;
    Single<TriggerEvent> trigger(Context context, RxBleClient rxBleClient, String tid, String securityCode, String cipherKey, int relay, int messageType, String guid, String serialNo, String extraData, int rssi, RxBleDevice rxBleDevice) throws UnsupportedBluetoothRemoteException;
    /**
     * Takes request bytes that are already encoded; the other two overloads build those bytes from
     * the individual fields.
     */
    Single<TriggerEvent> trigger(RxBleClient rxBleClient, TriggerEvent triggerEventData, RxBleDevice rxBleDevice, byte[] data) throws UnsupportedBluetoothRemoteException;

    ParcelUuid getServiceUUID();
    List<ScanFilter> getScanFilters();
    UUID getNotificationUUID();
    UUID getWriteUUID();

    boolean supports(String deviceName);
    boolean supportsMacAddress(String macAddress);
}
