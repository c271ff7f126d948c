/*
 * Builds an encrypted request frame for a Bluetooth access point, sends it over BLE and returns
 * the device's reply inside a TriggerEvent. The field-based trigger overload packs five 8-byte
 * blocks: a time-stamped random block, then message type, relay and serial, then the two halves of
 * the GUID, then extra data. Each block after the first is XORed with the previous ciphertext
 * before Xtea encryption, and the hex result is wrapped as "BG*...#\r\n". That overload then takes
 * a non-blocking trigger lock and hands the bytes to the byte-level overload, which connects,
 * listens for a notification, writes the characteristic and waits for the first reply. Timeouts
 * live in fields of the one instance that init creates.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth.controller;

import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import com.polidea.rxandroidble2.NotificationSetupMode;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.garbezo.openitemcore.lib.coms.bluetooth.Xtea;
import com.garbezo.openitemcore.lib.coms.bluetooth.events.TriggerEvent;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.BluetoothAPNotFoundException;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.BluetoothTriggerConcurrencyException;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.InitializationException;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.InvalidBluetoothDeviceException;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.InvalidBluetoothRequestException;
import com.garbezo.openitemcore.lib.coms.bluetooth.exceptions.UnsupportedBluetoothRemoteException;
import com.garbezo.openitemcore.lib.utils.StringHelper;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/***
 * Manages Bluetooth Communication with Bluetooth Access Point devices.
 * Connects to Bluetooth Access Points to perform a trigger/message.
 */
public class BluetoothAPControllerV2 implements IBluetoothAPController {
    private final static String TAG = "OIBluetooth";
    /**
     * Stays null until init runs; getInstance throws until then.
     */
    private static BluetoothAPControllerV2 mInstance;

    private final static int DEFAULT_TRIGGER_CONNECTION_TIMEOUT_MS = 7000;
    private final static int DEFAULT_TRIGGER_TIMEOUT_MS = 7000;
    /**
     * Pause between notification setup and the characteristic write.
     */
    private final static int DEFAULT_TRIGGER_DELAY_MS = 200;
    /**
     * Applied to the whole byte-level trigger once the trigger lock is held.
     */
    private int mTriggerTimeoutInMilliseconds = DEFAULT_TRIGGER_TIMEOUT_MS;
    /**
     * Applied only to establishConnection in the byte-level trigger.
     */
    private int mConnectionTimeoutInMilliseconds = DEFAULT_TRIGGER_CONNECTION_TIMEOUT_MS;
    private final Semaphore mScanMutex = new Semaphore(1);
    /**
     * One permit, taken with a zero wait, so a second trigger started while one is running fails
     * at once with BluetoothTriggerConcurrencyException instead of queueing.
     */
    private final Semaphore mTriggerMutex = new Semaphore(1);
    /**
     * Source of the random byte that brackets the timestamp in the first block.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Private so instances come only from init; the context argument is not kept.
     */
    private BluetoothAPControllerV2(Context context) {

    }

    /**
     * Writes nothing when the message is null or empty.
     */
    protected static void debug(String action, String message) {
        if (!StringHelper.isNullOrEmpty(message))
            Log.d(TAG, "[" + action + "]" + "[Version: 2] " + message);
    }

    /**
     * The first call creates the instance and later calls return that same one, so contexts passed
     * after the first are ignored.
     */
    public static BluetoothAPControllerV2 init(Context context) {
        if (mInstance == null) {
            mInstance = new BluetoothAPControllerV2(context);
        }
        return mInstance;
    }

    public static BluetoothAPControllerV2 getInstance() throws InitializationException {
        if (mInstance == null)
            throw new InitializationException();

        return mInstance;
    }

    /**
     * Read when a trigger chain is assembled, so it affects triggers built after this call, not
     * ones already returned.
     */
    public void setTriggerTimeout(int triggerTimeoutInMilliseconds) {
        mTriggerTimeoutInMilliseconds = triggerTimeoutInMilliseconds;
    }

    public void setConnectionTimeout(int connectionTimeoutInMilliseconds) {
        mConnectionTimeoutInMilliseconds = connectionTimeoutInMilliseconds;
    }

    @Override
    public Single<TriggerEvent> trigger(Context context, RxBleClient rxBleClient, String tid, String apid, String cipherKey, int relay, int messageType, String guid, String serialNO, String extraData, ScanResult scanResult) throws UnsupportedBluetoothRemoteException {
        // Forwards the scan's RSSI and device; a null result becomes an errored Single rather than
        // a thrown exception.
        if (scanResult != null)
            return trigger(context, rxBleClient, tid, apid, cipherKey, relay, messageType, guid, serialNO, extraData, scanResult.getRssi(), scanResult.getBleDevice());
        else
            return Single.error(new InvalidBluetoothDeviceException());
    }

    @Override
    public Single<TriggerEvent> trigger(Context context, RxBleClient rxBleClient, String tid, String apid, String cipherKey, int relay, int messageType, String guid, String serialNO, String extraData, int rssi, RxBleDevice rxBleDevice) throws UnsupportedBluetoothRemoteException {
        // Any exception while building or encrypting the request, for example a GUID or serial too
        // short for the substrings or non-hex characters, is caught below and returned as an
        // errored Single.
        try {
            // The event carries the request fields and later collects log lines, the reply bytes,
            // the duration and any error.
            final TriggerEvent triggerEvent = new TriggerEvent.Builder()
                    .setTID(tid)
                    .setAPID(apid)
                    .setAddress(rxBleDevice.getMacAddress())
                    .setRelay(relay)
                    .setMessageType(messageType)
                    .setContactGUID(guid)
                    .setSerialNo(serialNO)
                    .setExtraData(extraData)
                    .setRSSI(rssi)
                    .build();

            long start = System.currentTimeMillis();

            Log.d(TAG, "QUEUE: Encrypting Request...");
            triggerEvent.log("[BluetoothAPController] QUEUE: Encrypting Request...");
            // Perform Crypto
            // Start OI Bluetooth Access Point Encryption
            Xtea xtea = new Xtea(cipherKey);


            //########## TX D0 (Encoded Message) ############

            // 1 byte random + yyMMddHHmmss + same 1 byte random

            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
            // Twelve decimal digits in local time; decimal digits are also valid hex, so the block
            // parses as hex below.
            String currentDateTime = sdf.format(new Date());
            // nextInt(256) already yields 0 to 255, so the mask leaves the value unchanged.
            int rndByte = RANDOM.nextInt(256) & 0xff;
            // Both sides come from the same rndByte, so the timestamp sits between two equal
            // values; e.g. rndByte 10 gives "a" from toHexString, brought to two digits as "0a".
            String rand0 = StringHelper.padLeftZeros(Integer.toHexString(rndByte), 2);
            String rand1 = StringHelper.padLeftZeros(Integer.toHexString(rndByte), 2);

            // 2 + 12 + 2 = 16 hex characters, one 8-byte Xtea block.
            String hash = rand0 + currentDateTime + rand1;
            // Chaining register: holds the previous ciphertext block as two unsigned 32-bit words,
            // overwritten after each block.
            long[] encrypted_hash_d0 = {0, 0};
            String encrypted_hash_d0_str;

            // Encrypt(rand0 + yyMMddHHmmss + rand1)

            encrypted_hash_d0_str = xtea.encrypt(hash);
            // Padding to at least 16 characters keeps the substring(0..16) parsing below from
            // throwing on a shorter hex result.
            encrypted_hash_d0_str = StringHelper.padLeftZeros(encrypted_hash_d0_str, 16);
            // Big-endian packing of hex pairs into a 32-bit word held in a long; e.g. "0A1B2C3D"
            // gives 0x0A1B2C3D. The masks keep it unsigned, and since + binds tighter than &, the
            // last mask applies to the whole sum.
            encrypted_hash_d0[0] = (((Long.parseLong(encrypted_hash_d0_str.substring(0, 2), 16)) << 24) & 0xFFFFFFFFL) + (((Long.parseLong(encrypted_hash_d0_str.substring(2, 4), 16)) << 16) & 0xFFFFFFFFL) + (((Long.parseLong(encrypted_hash_d0_str.substring(4, 6), 16)) << 8) & 0xFFFFFFFFL) + ((Long.parseLong(encrypted_hash_d0_str.substring(6, 8), 16)) & 0xFFFFFFFFL) & 0xFFFFFFFFL;
            // Second word from characters 8 to 15.
            encrypted_hash_d0[1] = (((Long.parseLong(encrypted_hash_d0_str.substring(8, 10), 16)) << 24) & 0xFFFFFFFFL) + (((Long.parseLong(encrypted_hash_d0_str.substring(10, 12), 16)) << 16) & 0xFFFFFFFFL) + (((Long.parseLong(encrypted_hash_d0_str.substring(12, 14), 16)) << 8) & 0xFFFFFFFFL) + ((Long.parseLong(encrypted_hash_d0_str.substring(14, 16), 16)) & 0xFFFFFFFFL) & 0xFFFFFFFFL;

            // Build message data
            String msgdata = StringHelper.padLeftZeros(Integer.toHexString(messageType & 0xff), 2) +
                    StringHelper.padLeftZeros(Integer.toHexString(relay & 0xff), 2) +
                    serialNO;
            // The block is messageType byte, relay byte, then serialNO, so serialNO needs at least
            // 12 hex characters and anything after the 16th character is not read; e.g.
            // messageType 1 and relay 2 give "0102" followed by the serial.
            long[] msgdata_arr = {0, 0};
            msgdata_arr[0] = (((Long.parseLong(msgdata.substring(0, 2), 16)) << 24) & 0xFFFFFFFFL) + (((Long.parseLong(msgdata.substring(2, 4), 16)) << 16) & 0xFFFFFFFFL) + (((Long.parseLong(msgdata.substring(4, 6), 16)) << 8) & 0xFFFFFFFFL) + ((Long.parseLong(msgdata.substring(6, 8), 16)) & 0xFFFFFFFFL) & 0xFFFFFFFFL;
            msgdata_arr[1] = (((Long.parseLong(msgdata.substring(8, 10), 16)) << 24) & 0xFFFFFFFFL) + (((Long.parseLong(msgdata.substring(10, 12), 16)) << 16) & 0xFFFFFFFFL) + (((Long.parseLong(msgdata.substring(12, 14), 16)) << 8) & 0xFFFFFFFFL) + ((Long.parseLong(msgdata.substring(14, 16), 16)) & 0xFFFFFFFFL) & 0xFFFFFFFFL;

            // XOR the message data with the encrypted hash data
            msgdata_arr[0] = msgdata_arr[0] ^ encrypted_hash_d0[0];
            // Second word is chained the same way.
            msgdata_arr[1] = msgdata_arr[1] ^ encrypted_hash_d0[1];

            // toHexString drops leading zeros and gives lowercase, so each word is padded to 8
            // characters and the whole block is upper-cased before encryption.
            String msgdata_hex = StringHelper.padLeftZeros(Long.toHexString(msgdata_arr[0]), 8) + StringHelper.padLeftZeros(Long.toHexString(msgdata_arr[1]), 8);

            // encrypt msgdata_hex
            msgdata_hex = xtea.encrypt(msgdata_hex.toUpperCase());
            // Same padding as for the first block, so the fixed substrings below stay in range.
            msgdata_hex = StringHelper.padLeftZeros(msgdata_hex, 16);

            // Chain: each following block is XORed with the previous encrypted block
            encrypted_hash_d0[0] = (((Long.parseLong(msgdata_hex.substring(0, 2), 16)) << 24) & 0xFFFFFFFFL) + (((Long.parseLong(msgdata_hex.substring(2, 4), 16)) << 16) & 0xFFFFFFFFL) + (((Long.parseLong(msgdata_hex.substring(4, 6), 16)) << 8) & 0xFFFFFFFFL) + ((Long.parseLong(msgdata_hex.substring(6, 8), 16)) & 0xFFFFFFFFL) & 0xFFFFFFFFL;
            // Second word of that chaining input.
            encrypted_hash_d0[1] = (((Long.parseLong(msgdata_hex.substring(8, 10), 16)) << 24) & 0xFFFFFFFFL) + (((Long.parseLong(msgdata_hex.substring(10, 12), 16)) << 16) & 0xFFFFFFFFL) + (((Long.parseLong(msgdata_hex.substring(12, 14), 16)) << 8) & 0xFFFFFFFFL) + ((Long.parseLong(msgdata_hex.substring(14, 16), 16)) & 0xFFFFFFFFL) & 0xFFFFFFFFL;


            // ########### TX D1 (Encoded Guid Byte 0-15) #######
            String guid0 = guid.replace("-", "").substring(0, 16);
            long[] GUID0 = {0, 0};
            GUID0[0] = (((Long.parseLong(guid0.substring(0, 2), 16)) << 24) & 0xFFFFFFFFL) + (((Long.parseLong(guid0.substring(2, 4), 16)) << 16) & 0xFFFFFFFFL) + (((Long.parseLong(guid0.substring(4, 6), 16)) << 8) & 0xFFFFFFFFL) + ((Long.parseLong(guid0.substring(6, 8), 16)) & 0xFFFFFFFFL) & 0xFFFFFFFFL;
            GUID0[1] = (((Long.parseLong(guid0.substring(8, 10), 16)) << 24) & 0xFFFFFFFFL) + (((Long.parseLong(guid0.substring(10, 12), 16)) << 16) & 0xFFFFFFFFL) + (((Long.parseLong(guid0.substring(12, 14), 16)) << 8) & 0xFFFFFFFFL) + ((Long.parseLong(guid0.substring(14, 16), 16)) & 0xFFFFFFFFL) & 0xFFFFFFFFL;

            // Chained with the encrypted message block.
            GUID0[0] = GUID0[0] ^ encrypted_hash_d0[0];
            GUID0[1] = GUID0[1] ^ encrypted_hash_d0[1];


            // Re-encoded as 16 hex characters before encryption.
            String tx_d1 = StringHelper.padLeftZeros(Long.toHexString(GUID0[0]), 8) + StringHelper.padLeftZeros(Long.toHexString(GUID0[1]), 8);
            // Padded so the chaining substrings below stay in range.
            tx_d1 = StringHelper.padLeftZeros(xtea.encrypt(tx_d1.toUpperCase()), 16);

            // The encrypted first GUID half becomes the chaining input for the second half.
            encrypted_hash_d0[0] = (((Long.parseLong(tx_d1.substring(0, 2), 16)) << 24) & 0xFFFFFFFFL) + (((Long.parseLong(tx_d1.substring(2, 4), 16)) << 16) & 0xFFFFFFFFL) + (((Long.parseLong(tx_d1.substring(4, 6), 16)) << 8) & 0xFFFFFFFFL) + ((Long.parseLong(tx_d1.substring(6, 8), 16)) & 0xFFFFFFFFL) & 0xFFFFFFFFL;
            // Second word of that chaining input.
            encrypted_hash_d0[1] = (((Long.parseLong(tx_d1.substring(8, 10), 16)) << 24) & 0xFFFFFFFFL) + (((Long.parseLong(tx_d1.substring(10, 12), 16)) << 16) & 0xFFFFFFFFL) + (((Long.parseLong(tx_d1.substring(12, 14), 16)) << 8) & 0xFFFFFFFFL) + ((Long.parseLong(tx_d1.substring(14, 16), 16)) & 0xFFFFFFFFL) & 0xFFFFFFFFL;

            // ###### Send PART 2 GUID:  PART 2 (Guid Byte 16-31) #######

            String guid1 = guid.replace("-", "").substring(16);
            long[] GUID1 = {0, 0};
            // Packed into two words the same way as the first half.
            GUID1[0] = (((Long.parseLong(guid1.substring(0, 2), 16)) << 24) & 0xFFFFFFFFL) + (((Long.parseLong(guid1.substring(2, 4), 16)) << 16) & 0xFFFFFFFFL) + (((Long.parseLong(guid1.substring(4, 6), 16)) << 8) & 0xFFFFFFFFL) + ((Long.parseLong(guid1.substring(6, 8), 16)) & 0xFFFFFFFFL) & 0xFFFFFFFFL;
            GUID1[1] = (((Long.parseLong(guid1.substring(8, 10), 16)) << 24) & 0xFFFFFFFFL) + (((Long.parseLong(guid1.substring(10, 12), 16)) << 16) & 0xFFFFFFFFL) + (((Long.parseLong(guid1.substring(12, 14), 16)) << 8) & 0xFFFFFFFFL) + ((Long.parseLong(guid1.substring(14, 16), 16)) & 0xFFFFFFFFL) & 0xFFFFFFFFL;

            // Chained with the encrypted first GUID half.
            GUID1[0] = GUID1[0] ^ encrypted_hash_d0[0];
            GUID1[1] = GUID1[1] ^ encrypted_hash_d0[1];

            // Re-encoded as 16 hex characters before encryption.
            String tx_d2 = StringHelper.padLeftZeros(Long.toHexString(GUID1[0]), 8) + StringHelper.padLeftZeros(Long.toHexString(GUID1[1]), 8);
            tx_d2 = StringHelper.padLeftZeros(xtea.encrypt(tx_d2.toUpperCase()), 16);

            // The encrypted second GUID half becomes the chaining input for the extra data block.
            encrypted_hash_d0[0] = (((Long.parseLong(tx_d2.substring(0, 2), 16)) << 24) & 0xFFFFFFFFL) + (((Long.parseLong(tx_d2.substring(2, 4), 16)) << 16) & 0xFFFFFFFFL) + (((Long.parseLong(tx_d2.substring(4, 6), 16)) << 8) & 0xFFFFFFFFL) + ((Long.parseLong(tx_d2.substring(6, 8), 16)) & 0xFFFFFFFFL) & 0xFFFFFFFFL;
            encrypted_hash_d0[1] = (((Long.parseLong(tx_d2.substring(8, 10), 16)) << 24) & 0xFFFFFFFFL) + (((Long.parseLong(tx_d2.substring(10, 12), 16)) << 16) & 0xFFFFFFFFL) + (((Long.parseLong(tx_d2.substring(12, 14), 16)) << 8) & 0xFFFFFFFFL) + ((Long.parseLong(tx_d2.substring(14, 16), 16)) & 0xFFFFFFFFL) & 0xFFFFFFFFL;


            // ###### Send Extra Data: (Extra Data) #######
            extraData = StringHelper.padLeftZeros(extraData, 16);
            long[] ExtraData = {0, 0};
            ExtraData[0] = (((Long.parseLong(extraData.substring(0, 2), 16)) << 24) & 0xFFFFFFFFL) + (((Long.parseLong(extraData.substring(2, 4), 16)) << 16) & 0xFFFFFFFFL) + (((Long.parseLong(extraData.substring(4, 6), 16)) << 8) & 0xFFFFFFFFL) + ((Long.parseLong(extraData.substring(6, 8), 16)) & 0xFFFFFFFFL) & 0xFFFFFFFFL;
            ExtraData[1] = (((Long.parseLong(extraData.substring(8, 10), 16)) << 24) & 0xFFFFFFFFL) + (((Long.parseLong(extraData.substring(10, 12), 16)) << 16) & 0xFFFFFFFFL) + (((Long.parseLong(extraData.substring(12, 14), 16)) << 8) & 0xFFFFFFFFL) + ((Long.parseLong(extraData.substring(14, 16), 16)) & 0xFFFFFFFFL) & 0xFFFFFFFFL;

            // Chained with the encrypted second GUID half.
            ExtraData[0] = ExtraData[0] ^ encrypted_hash_d0[0];
            ExtraData[1] = ExtraData[1] ^ encrypted_hash_d0[1];

            String tx_d3 = StringHelper.padLeftZeros(Long.toHexString(ExtraData[0]), 8) + StringHelper.padLeftZeros(Long.toHexString(ExtraData[1]), 8);
            // The last block is sent but not fed back into the chain.
            tx_d3 = StringHelper.padLeftZeros(xtea.encrypt(tx_d3.toUpperCase()), 16);

            // The frame is "BG*", the five blocks in order (D0 uses its padded ciphertext string),
            // then "#\r\n"; with 16-character blocks that is 3 + 80 + 3 = 86 characters.
            String r = String.format("BG*%s#\r\n", encrypted_hash_d0_str + msgdata_hex + tx_d1 + tx_d2 + tx_d3);
            Log.d(TAG, "COMPLETE: Request Encrypted ( Duration:" + (System.currentTimeMillis() - start) + ": " + r);
            triggerEvent.log("[BluetoothAPController] COMPLETE: Request Encrypted ( Duration:" + (System.currentTimeMillis() - start) + ")", r);

            // ## end of encryption #
            RxBleDevice newDevice = rxBleClient.getBleDevice(rxBleDevice.getMacAddress());

            if (newDevice != null) {
                Log.d(TAG, "QUEUE: Trigger Bluetooth Access Point ");
                triggerEvent.log("[BluetoothAPController] QUEUE: Trigger Bluetooth Access Point ", "(" + newDevice.getMacAddress() + ")");

                //Only a subscription that actually took the lock may release it
                final AtomicBoolean lockAcquired = new AtomicBoolean(false);
                // Runs on each subscription, so the lock is tried when the Single is subscribed,
                // not when trigger returns; InterruptedException from tryAcquire is routed to
                // onError.
                return Completable.create((emitter) -> {
                    try {
                        Log.d(TAG, "[Trigger] QUEUE: Attempting to Acquire Trigger Lock...");
                        // A zero wait means no blocking: the permit is taken only if free at this
                        // moment.
                        if (mTriggerMutex.tryAcquire(0, TimeUnit.MILLISECONDS)) {
                            lockAcquired.set(true);
                            emitter.onComplete();
                        } else {
                            emitter.onError(new BluetoothTriggerConcurrencyException());
                        }
                    } catch (Exception e) {
                        emitter.onError(e);
                    }
                }).andThen(trigger(rxBleClient, triggerEvent, newDevice, r.getBytes())
                        .timeout(mTriggerTimeoutInMilliseconds, TimeUnit.MILLISECONDS))
                        .doFinally(() -> {
                            // doFinally runs on success, error or disposal; getAndSet(false) makes
                            // the release happen at most once per acquisition.
                            if (mTriggerMutex != null && lockAcquired.getAndSet(false)) {
                                mTriggerMutex.release();
                            }
                        });
            }
            // Reached only when the client returned no device for the MAC address.
            return Single.error(new BluetoothAPNotFoundException());
        } catch (Exception ex) {
            return Single.error(ex);
        }
    }

    /**
     * Connects directly, opens notifications on the notification characteristic, writes dataToSend
     * to the write characteristic and emits the event once the first notification arrives. The
     * connection Observable is cut to a Single by firstOrError, and errors are logged and stored
     * on the event before they reach the subscriber.
     */
    @Override
    public Single<TriggerEvent> trigger(RxBleClient rxBleClient, TriggerEvent triggerEventData, RxBleDevice rxBleDevice, byte[] dataToSend) throws UnsupportedBluetoothRemoteException {
        long start = System.currentTimeMillis();

        Log.d(TAG, "QUEUE: Connecting to BLE Device... (" + rxBleDevice.getMacAddress() + ")");
        triggerEventData.log("[BluetoothAPController] QUEUE: Connecting to BLE Device... ", "(" + rxBleDevice.getMacAddress() + ")");

        // The duration stored on the event is measured from here, so it spans connect, setup,
        // write and reply.
        long connectStartTime = System.currentTimeMillis();

        // Nothing to send: error out so that the consumer can handle it.
        if (dataToSend == null || dataToSend.length == 0)
            return Single.error(new InvalidBluetoothRequestException());

        // false requests a direct connection rather than autoConnect.
        return rxBleDevice.establishConnection(false)
                .timeout(mConnectionTimeoutInMilliseconds, TimeUnit.MILLISECONDS)// Wait up to the connection timeout to connect to this device.
                .delay(10, TimeUnit.MILLISECONDS)
                .flatMap(rxBleConnection -> {
                        Log.d(TAG, "[BluetoothAPControllerV2] COMPLETE: Ble Device Connected... (" + rxBleDevice.getMacAddress() + ")  (Duration: " + (System.currentTimeMillis() - start) + ")");
                        Log.d(TAG, "[BluetoothAPControllerV2] QUEUE: Setup Trigger Notification");
                        Log.d(TAG, "[BluetoothAPControllerV2] CONNECTION: " + String.valueOf(rxBleConnection));
                        triggerEventData.log("[BluetoothAPController] COMPLETE: Ble Device Connected...", "(" + rxBleDevice.getMacAddress() + ")", " (Duration: " + (System.currentTimeMillis() - start) + ")");
                        triggerEventData.log("[BluetoothAPController] QUEUE: Setup Trigger Notification");
                        triggerEventData.log("[BluetoothAPController] CONNECTION: " + String.valueOf(rxBleConnection));

                        // A connection has been established with this Bluetooth Access Point.
                        // Setup Trigger Notification Listeners
                        long notificationStartTime = System.currentTimeMillis();
                        // The 200 ms delay on the setup result gives the listener time to be in
                        // place before the write, so the reply is not missed.
                        return rxBleConnection
                                .setupNotification(getNotificationUUID(), NotificationSetupMode.DEFAULT)
                                .delay(DEFAULT_TRIGGER_DELAY_MS, TimeUnit.MILLISECONDS)
                                .flatMap(notificationObservable -> {
                                    Log.d(TAG, "COMPLETE: Notification Trigger Setup Complete (Duration: " + (System.currentTimeMillis() - notificationStartTime) + ")");
                                    Log.d(TAG, "QUEUE: Writing to Characteristic...");
                                    triggerEventData.log("[BluetoothAPController] COMPLETE: Notification Trigger Setup Complete", " (Duration: " + (System.currentTimeMillis() - notificationStartTime) + ")");
                                    triggerEventData.log("[BluetoothAPController] QUEUE: Writing to Characteristic...");

                                    // Combine the write response and the notification trigger responses
                                    long writeStartTime = System.currentTimeMillis();
                                    // combineLatest emits only once both sources have emitted; the
                                    // write emits once and the notification stream is cut by
                                    // take(1), so there is one emission holding the first
                                    // notification's bytes.
                                    return Observable.combineLatest(
                                            rxBleConnection.writeCharacteristic(getWriteUUID(), dataToSend).toObservable(),
                                            notificationObservable.take(1),
                                            (result, bytes) -> {
                                                Log.d(TAG, "COMPLETE: Received Response from Device...(Duration: " + (System.currentTimeMillis() - writeStartTime) + ")");
                                                Log.d(TAG, "RESPONSE: " + new String(bytes, StandardCharsets.UTF_8));
                                                triggerEventData.log("[BluetoothAPController] COMPLETE: Received Response from Device...", "(Duration: " + (System.currentTimeMillis() - writeStartTime) + ")");
                                                triggerEventData.log("[BluetoothAPController] Device Response: " + new String(bytes, StandardCharsets.UTF_8));

                                                // Store the combined response data to the trigger event.
                                                triggerEventData.setResult(bytes);
                                                // Covers the whole exchange, from just before
                                                // connecting to receiving the reply.
                                                triggerEventData.setDuration(System.currentTimeMillis() - connectStartTime);
                                                // Return the trigger event as an emission.
                                                return triggerEventData;
                                            });
                                });
                }).firstOrError()
                .doOnError(e -> {
                    Log.d(TAG, "ERROR: " + e.toString());
                    triggerEventData.log("[BluetoothAPController] ERROR: Trigger Event Failed.", e + "");
                    triggerEventData.setError(e);
                });
    }

    /**
     * Fixed service UUID, used to build the scan filter below.
     */
    @Override
    public ParcelUuid getServiceUUID() {
        // Access point service uuid.
        return ParcelUuid.fromString("55535343-fe7d-4ae5-8fa9-9fafd205e455");
    }

    @Override
    public List<ScanFilter> getScanFilters() {
        debug("getScanFilters", "ScanFilters: " + getServiceUUID().toString());
        List<ScanFilter> scanFilters = new ArrayList<>();

        scanFilters.add(new ScanFilter.Builder()
                .setServiceUuid(getServiceUUID())
                .build());
        return new ArrayList<>();
    }

    @Override
    public UUID getNotificationUUID() {
        // Currently only supports a single notification id. If we need multiple notifications, change this method to accept a UUID.
        return UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    }

    /**
     * Characteristic that receives the request bytes in the byte-level trigger.
     */
    @Override
    public UUID getWriteUUID() {
        return UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    }

    /**
     * True only when the name starts with a lowercase ASCII letter: "abc" passes, "Abc" and "1ab"
     * do not, and null or empty is false.
     */
    @Override
    public boolean supports(String deviceName) {
        if (!StringHelper.isNullOrEmpty(deviceName)) {
            char ch = deviceName.charAt(0);
            return (ch >= 'a' && ch <= 'z');
        } else {
            return false;
        }
    }

    @Override
    public boolean supportsMacAddress(String macAddress) {
        // Any non-empty string is accepted with no format check; null or empty gives false.
        if (!StringHelper.isNullOrEmpty(macAddress)) {
            return true;
        } else {
            return false;
        }
    }
}
