/*
 * STAND-IN (tests only): a Bluetooth access point is a device, and no device is here. This plays
 * one over Robolectric's Bluetooth shadows so that the real RxAndroidBle client talks to it: it
 * advertises a name, MAC address and service to every running LE scan whose filters it matches,
 * accepts the GATT connection, exposes the V1 (FFE0/FFE1) or V2 service with its characteristics,
 * records each packet written to it, and answers a write with a notification whose characters
 * 21-22 carry the status code it was set to (00 = success).
 */
package com.garbezo.openitemcore.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class StandInAccessPoint {
    public static final UUID V1_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID V1_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID V2_SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public static final UUID V2_NOTIFY = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    public static final UUID V2_WRITE = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_INTERVAL_MS = 100;
    private static final long ANSWER_DELAY_MS = 150;
    private static final long POWERED_AT_MOST_MS = 60_000;

    private final String mName;
    private final String mMac;
    private final boolean mV2;
    private final int mRssi;
    private final List<String> mWrites = Collections.synchronizedList(new ArrayList<>());
    private volatile int mStatusCode;
    private volatile boolean mPowered;

    public StandInAccessPoint(String name, String mac, boolean v2, int rssi) {
        mName = name;
        mMac = mac;
        mV2 = v2;
        mRssi = rssi;
    }

    /**
     * Grants what the phone needs for BLE and turns Bluetooth and location on.
     */
    public static void readyPhone(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }

    /**
     * The packets written to the access point, as text.
     */
    public List<String> getWrites() {
        return new ArrayList<>(mWrites);
    }

    /**
     * XTEA decipher of one block of 16 hex digits, big-endian words, as the access point reads its packets.
     */
    public static String decrypt(String key, String block) {
        long[] k = new long[4];
        for (int i = 0; i < 4; i++) {
            k[i] = Long.parseLong(key.substring(i * 8, i * 8 + 8), 16);
        }
        long v0 = Long.parseLong(block.substring(0, 8), 16);
        long v1 = Long.parseLong(block.substring(8, 16), 16);
        long delta = 0x9E3779B9L;
        long sum = (delta * 32) & 0xFFFFFFFFL;
        for (int i = 0; i < 32; i++) {
            v1 = (v1 - (((((v0 << 4) & 0xFFFFFFFFL) ^ (v0 >>> 5)) + v0) ^ (sum + k[(int) ((sum >>> 11) & 3)]))) & 0xFFFFFFFFL;
            sum = (sum - delta) & 0xFFFFFFFFL;
            v0 = (v0 - (((((v1 << 4) & 0xFFFFFFFFL) ^ (v1 >>> 5)) + v1) ^ (sum + k[(int) (sum & 3)]))) & 0xFFFFFFFFL;
        }
        return String.format("%08X%08X", v0, v1);
    }

    public void powerOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mMac);
        shadowOf(device).setName(mName);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::accept);

        ScanResult advertisement = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()),
                mRssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        mPowered = true;
        Thread radio = new Thread(() -> advertise(scanner, advertisement), "stand-in-access-point");
        radio.setDaemon(true);
        radio.start();
    }

    public void powerOff() {
        mPowered = false;
    }

    private void advertise(ShadowBluetoothLeScanner scanner, ScanResult advertisement) {
        long end = System.currentTimeMillis() + POWERED_AT_MOST_MS;
        while (mPowered && System.currentTimeMillis() < end) {
            List<ShadowBluetoothLeScanner.ScanParams> scans;
            try {
                scans = new ArrayList<>(scanner.getActiveScans());
            } catch (RuntimeException busy) {
                scans = Collections.emptyList();
            }
            for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
                ScanCallback callback = scan.scanCallback();
                if (callback != null && matches(scan.scanFilters(), advertisement)) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                }
            }
            pause(ADVERTISING_INTERVAL_MS);
        }
    }

    /**
     * Really waits: Robolectric's SystemClock.sleep only moves its own clock.
     */
    private static void pause(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult advertisement) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(advertisement)) {
                return true;
            }
        }
        return false;
    }

    private byte[] advertisingData() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] name = mName.getBytes(StandardCharsets.US_ASCII);
        data.write(name.length + 1);
        data.write(0x09);
        data.write(name, 0, name.length);
        if (mV2) {
            ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            uuid.putLong(V2_SERVICE.getLeastSignificantBits()).putLong(V2_SERVICE.getMostSignificantBits());
            data.write(17);
            data.write(0x07);
            data.write(uuid.array(), 0, 16);
        } else {
            data.write(new byte[]{3, 0x03, (byte) 0xE0, (byte) 0xFF}, 0, 4);
        }
        return data.toByteArray();
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service;
        BluetoothGattCharacteristic notify;
        if (mV2) {
            service = new BluetoothGattService(V2_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notify = characteristic(V2_NOTIFY);
            service.addCharacteristic(notify);
            service.addCharacteristic(characteristic(V2_WRITE));
        } else {
            service = new BluetoothGattService(V1_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notify = characteristic(V1_CHARACTERISTIC);
            service.addCharacteristic(notify);
        }
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.setGattCallback(new Link(gatt, notify, shadowGatt.getGattCallback()));
        shadowGatt.notifyConnection(mMac);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /**
     * Sits between the shadow GATT and the phone's callback, so that the access point sees the
     * writes and can answer them.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt mGatt;
        private final BluetoothGattCharacteristic mNotify;
        private final BluetoothGattCallback mPhone;

        Link(BluetoothGatt gatt, BluetoothGattCharacteristic notify, BluetoothGattCallback phone) {
            mGatt = gatt;
            mNotify = notify;
            mPhone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mPhone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mPhone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mPhone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mPhone.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mWrites.add(new String(characteristic.getValue(), StandardCharsets.UTF_8));
            mPhone.onCharacteristicWrite(gatt, characteristic, status);
            String answer = String.format("BG*%018d%02X#\r\n", 0, mStatusCode);
            // The phone subscribes to the notification only after its write: answer a little later.
            Thread reply = new Thread(() -> {
                pause(ANSWER_DELAY_MS);
                mNotify.setValue(answer.getBytes(StandardCharsets.UTF_8));
                mPhone.onCharacteristicChanged(mGatt, mNotify);
            }, "stand-in-access-point-answer");
            reply.setDaemon(true);
            reply.start();
        }
    }
}
