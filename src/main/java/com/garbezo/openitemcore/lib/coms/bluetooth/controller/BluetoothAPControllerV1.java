/*
 * Builds an encrypted access-point trigger request and sends it over Bluetooth Low Energy, one
 * trigger at a time. The public trigger method takes the caller's fields and chains five
 * 16-hex-character blocks: each block's ciphertext is XORed into the next plaintext before that is
 * encrypted. It frames the result and hands it to the four-argument trigger. That method connects,
 * enables notifications, writes the request and turns the first notification into the TriggerEvent
 * result. The shared one-permit mTriggerMutex rejects overlapping triggers instead of queuing
 * them, and init must run before getInstance.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth.controller;

import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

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

public class BluetoothAPControllerV1 implements IBluetoothAPController {

    private static final String TAG = "OIBluetooth";

    /**
     * The singleton that init creates on its first call and that getInstance returns afterwards.
     */
    private static BluetoothAPControllerV1 mInstance;

    /**
     * One shared generator, used only for the random byte at the start and end of the first
     * plaintext block.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 7 * 1000 = 7000 ms. This limit covers the whole trigger: the lock check, the connection, the
     * notification setup, the write and the response.
     */
    private final static int DEFAULT_TRIGGER_TIMEOUT_MS = 7 * 1000; //1000 == 1 second
    private int mTriggerTimeoutInMilliseconds = DEFAULT_TRIGGER_TIMEOUT_MS;

    /**
     * 7000 ms limit on the connection observable in the four-argument trigger.
     */
    private final static int DEFAULT_TRIGGER_CONNECTION_TIMEOUT_MS = 7 * 1000; //1000 == 1 second
    private int mConnectionTimeoutInMilliseconds = DEFAULT_TRIGGER_CONNECTION_TIMEOUT_MS;

    private Semaphore mScanMutex = new Semaphore(1);
    /**
     * One permit shared by every trigger call on the singleton. A second trigger that overlaps a
     * running one fails at once instead of waiting.
     */
    private Semaphore mTriggerMutex = new Semaphore(1);

    /**
     * Only the first call creates the instance, and every later call returns that same object.
     * getInstance throws until this has run.
     */
    public static BluetoothAPControllerV1 init(Context context){
        if(mInstance == null)
            mInstance = new BluetoothAPControllerV1(context);
        return mInstance;
    }

    /**
     * Null or empty messages are dropped. Others are logged under the shared tag with the caller's
     * tag and a version prefix, e.g. "[Trigger][Version: 1] RESPONSE: ...".
     */
    protected static void debug(String tag, String message){
        if(!StringHelper.isNullOrEmpty(message))
            Log.d(TAG, "["+tag+"]"+"[Version: 1] "+message);
    }

    /**
     * Throws InitializationException rather than returning null, so callers must call init first.
     */
    public static BluetoothAPControllerV1 getInstance() throws InitializationException {
        if(mInstance == null)
            throw new InitializationException();
        else
            return mInstance;
    }

    private BluetoothAPControllerV1(Context context){
    }

    /**
     * Read when trigger builds its chain, so a change applies only to trigger calls made
     * afterwards.
     */
    public void setTriggerTimeout(int timeoutInMilliseconds){
        mTriggerTimeoutInMilliseconds = timeoutInMilliseconds;
    }

    /**
     * Read when the four-argument trigger builds its chain, so a change does not affect chains
     * that already exist.
     */
    public void setConnectionTimeout(int timeoutInMilliseconds){
        mConnectionTimeoutInMilliseconds = timeoutInMilliseconds;
    }

    /**
     * Convenience overload that takes the RSSI and device from a scan result. A null result
     * becomes an error Single instead of a thrown exception.
     */
    @Override
    public Single<TriggerEvent> trigger(Context context, RxBleClient bleClient, String tid, String apid, String cipherKey, int relay, int messageType, String contactGuid, String serialNo, String extraData, ScanResult scanResult) throws UnsupportedBluetoothRemoteException {
        if(scanResult != null)
        return trigger(context, bleClient, tid, apid, cipherKey, relay, messageType, contactGuid, serialNo, extraData, scanResult.getRssi(), scanResult.getBleDevice());
        else
            return Single.error(new InvalidBluetoothDeviceException());
    }

    /**
     * Encrypts the request and returns a Single that, on subscription, takes the trigger lock and
     * performs the Bluetooth exchange. Every failure while building the packet, including a null
     * device, non-hex input or strings too short for the fixed substrings, is caught below and
     * returned as an error Single.
     */
    @Override
    public Single<TriggerEvent> trigger(Context context, RxBleClient bleClient, String tid, String apid, String cipherKey, int relay, int messageType, String contactGuid, String serialNo, String extraData, int rssi, RxBleDevice bleDevice) throws UnsupportedBluetoothRemoteException{
        // The try covers the whole build, so malformed fields never escape as exceptions and the
        // lock is never touched for them.
        try {

            //Define a TriggerEvent
            TriggerEvent event = new TriggerEvent.Builder()
                    .setTID(tid)
                    .setAPID(apid)
                    .setAddress(bleDevice.getMacAddress())
                    .setRelay(relay)
                    .setMessageType(messageType)
                    .setContactGUID(contactGuid)
                    .setSerialNo(serialNo)
                    .setExtraData(extraData)
                    .setRSSI(rssi)
                    .build();

            // Start time for the encryption duration written to the debug log and the event log.
            long encryptStartTime = System.currentTimeMillis();
            debug("EncryptRequest", "QUEUE: Encrypting Request... (TID: "+tid+")");
            event.log("[BluetoothAPController] QUEUE: Encrypting Request...");

            // One cipher instance, keyed by cipherKey, encrypts all five blocks of this packet.
            Xtea xtea = new Xtea(cipherKey);
            long v1, v2;
            long[] p0 = new long[2];
            String r;

            //1. Get Random Number
            String dt = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());

            // nextInt(256) gives 0..255, which is written as two hex digits, e.g. 10 -> "a" ->
            // "0a". The same byte opens and closes the first block: 2 + 12 timestamp digits + 2 =
            // 16 characters.
            String sRnd1 = StringHelper.padLeftZeros(Integer.toHexString(RANDOM.nextInt(256) & 0xff), 2);

            //2. Construct 8 Byte Message to be Encrypted with Generated Random Number
            String message = sRnd1 + dt + sRnd1;

            //3. Construct 8 Byte Message Body (Part #)
            String sMesType = StringHelper.padLeftZeros(Integer.toHexString( messageType & 0x0FF), 2);
            // Masking keeps only the low byte, e.g. 300 (0x12C) -> 0x2C -> "2c", so each of the
            // two fields is always two hex digits.
            String sRelay = StringHelper.padLeftZeros(Integer.toHexString( relay & 0x0FF), 2);
            // Example: messageType 1 and relay 3 with serialNo "AABBCCDDEEFF" give
            // "0103AABBCCDDEEFF". serialNo must add at least 12 hex digits, or the substrings
            // below throw.
            String part = sMesType + sRelay + serialNo;

            //4. Define Crypt Key Parts
            String cryptKey1 = contactGuid.replace("-", "").substring(0, 16);
            // With the dashes removed, a 32-digit GUID splits into two 16-digit halves. The first
            // half keys the second XOR step and the second half keys the third.
            String cryptKey2 = contactGuid.replace("-", "").substring(16);
            // Left-pads extraData with zeros so it fills the 16-digit block used in the last XOR
            // step.
            extraData = StringHelper.padLeftZeros(extraData, 16);

            //Step 1: Encrypt the message
            r = xtea.encrypt(message);
            // Forces the ciphertext to at least 16 characters, so the fixed substrings below
            // always have a full block to read.
            r = StringHelper.padLeftZeros(r, 16);

            //Every encrypted section is appended to the packet body
            String packetBody = r;
            // Splits the first 8 hex digits into a 32-bit word, most significant byte first. For
            // example "0123456789ABCDEF" gives v1 = 0x01234567, and the next lines give v2 =
            // 0x89ABCDEF.
            v1 = r.substring(0,2).length() == 0 ? 0 : ((Long.parseLong(r.substring(0,2),16) << 24) & 0x0FFFFFFFFl);
            v1 += r.substring(2,4).length() == 0 ? 0 : ((Long.parseLong(r.substring(2,4),16) << 16 ) & 0x0FFFFFFFFl);
            v1 += r.substring(4,6).length() == 0 ? 0 : ((Long.parseLong(r.substring(4,6),16) << 8 ) & 0x0FFFFFFFFl);
            v1 += r.substring(6,8).length() == 0 ? 0 : (Long.parseLong(r.substring(6,8),16) & 0x0FFFFFFFFl);
            v1 = v1 & 0x0FFFFFFFFl;
            // The second 8 hex digits form the lower word. The final mask keeps it within 32 bits.
            v2 = r.substring(8,10).length() == 0 ? 0 : ((Long.parseLong(r.substring(8,10),16) << 24) & 0x0FFFFFFFFl);
            v2 += r.substring(10,12).length() == 0 ? 0 : ((Long.parseLong(r.substring(10,12),16) << 16 ) & 0x0FFFFFFFFl);
            v2 += r.substring(12,14).length() == 0 ? 0 : ((Long.parseLong(r.substring(12,14),16) << 8 ) & 0x0FFFFFFFFl);
            v2 += r.substring(14,16).length() == 0 ? 0 : (Long.parseLong(r.substring(14,16),16) & 0x0FFFFFFFFl);
            v2 = v2 & 0x0FFFFFFFFl;

            //Step 2: Xor the resulting encrypted-message with the message body part
            p0[0] = part.substring(0,2).length() == 0 ? 0 : ((Long.parseLong(part.substring(0,2),16) << 24 ) & 0x0FFFFFFFFl);
            p0[0] += part.substring(2,4).length() == 0 ? 0 : ((Long.parseLong(part.substring(2,4),16) << 16 ) & 0x0FFFFFFFFl);
            p0[0] += part.substring(4,6).length() == 0 ? 0 : ((Long.parseLong(part.substring(4,6),16) << 8 ) & 0x0FFFFFFFFl);
            p0[0] += part.substring(6,8).length() == 0 ? 0 : (Long.parseLong(part.substring(6,8),16) & 0x0FFFFFFFFl);
            p0[0] = p0[0] & 0x0FFFFFFFFl;
            p0[1] = part.substring(8,10).length() == 0 ? 0 : ((Long.parseLong(part.substring(8,10),16) << 24 ) & 0x0FFFFFFFFl);
            p0[1] += part.substring(10,12).length() == 0 ? 0 : ((Long.parseLong(part.substring(10,12),16) << 16 ) & 0x0FFFFFFFFl);
            p0[1] += part.substring(12,14).length() == 0 ? 0 : ((Long.parseLong(part.substring(12,14),16) << 8 ) & 0x0FFFFFFFFl);
            p0[1] += part.substring(14,16).length() == 0 ? 0 : (Long.parseLong(part.substring(14,16),16) & 0x0FFFFFFFFl);
            p0[1] = p0[1] & 0x0FFFFFFFFl;
            // XORs the previous ciphertext into the body block word by word, so this block depends
            // on the random first block.
            p0[0] = p0[0] ^ v1;
            p0[1] = p0[1] ^ v2;

            //Step 3: Encrypt the resulting section
            r = xtea.encrypt((StringHelper.padLeftZeros(Long.toHexString(p0[0]), 8)+StringHelper.padLeftZeros(Long.toHexString(p0[1]), 8)).toUpperCase());
            // Each encryption input is rebuilt from the two words as 8 + 8 zero-padded, upper-case
            // hex digits. For example, 0x103 becomes "00000103".
            r = StringHelper.padLeftZeros(r, 16);

            // Ciphertexts are appended in order. After the last step the body holds five blocks,
            // 80 hex digits when each block is 16.
            packetBody += r;
            // The new ciphertext becomes the value XORed into the next plaintext, the first
            // contact key half.
            v1 = r.substring(0,2).length() == 0 ? 0 : ((Long.parseLong(r.substring(0,2),16) << 24 ) & 0x0FFFFFFFFl);
            v1 += r.substring(2,4).length() == 0 ? 0 : ((Long.parseLong(r.substring(2,4),16) << 16 ) & 0x0FFFFFFFFl);
            v1 += r.substring(4,6).length() == 0 ? 0 : ((Long.parseLong(r.substring(4,6),16) << 8 ) & 0x0FFFFFFFFl);
            v1 += r.substring(6,8).length() == 0 ? 0 : (Long.parseLong(r.substring(6,8),16) & 0x0FFFFFFFFl);
            v1 = v1 & 0x0FFFFFFFFl;
            v2 = r.substring(8,10).length() == 0 ? 0 : ((Long.parseLong(r.substring(8,10),16) << 24 ) & 0x0FFFFFFFFl);
            v2 += r.substring(10,12).length() == 0 ? 0 : ((Long.parseLong(r.substring(10,12),16) << 16 ) & 0x0FFFFFFFFl);
            v2 += r.substring(12,14).length() == 0 ? 0 : ((Long.parseLong(r.substring(12,14),16) << 8 ) & 0x0FFFFFFFFl);
            v2 += r.substring(14,16).length() == 0 ? 0 : (Long.parseLong(r.substring(14,16),16) & 0x0FFFFFFFFl);
            v2 = v2 & 0x0FFFFFFFFl;

            //Step 4: Xor the resulting encrypted-message with Crypt Key Part 1
            p0[0] = cryptKey1.substring(0,2).length() == 0 ? 0 : ((Long.parseLong(cryptKey1.substring(0,2),16) << 24 ) & 0x0FFFFFFFFl);
            p0[0] += cryptKey1.substring(2,4).length() == 0 ? 0 : ((Long.parseLong(cryptKey1.substring(2,4),16) << 16 ) & 0x0FFFFFFFFl);
            p0[0] += cryptKey1.substring(4,6).length() == 0 ? 0 : ((Long.parseLong(cryptKey1.substring(4,6),16) << 8 ) & 0x0FFFFFFFFl);
            p0[0] += cryptKey1.substring(6,8).length() == 0 ? 0 : (Long.parseLong(cryptKey1.substring(6,8),16) & 0x0FFFFFFFFl);
            p0[0] = p0[0] & 0x0FFFFFFFFl;
            p0[1] = cryptKey1.substring(8,10).length() == 0 ? 0 : ((Long.parseLong(cryptKey1.substring(8,10),16) << 24 ) & 0x0FFFFFFFFl);
            p0[1] += cryptKey1.substring(10,12).length() == 0 ? 0 : ((Long.parseLong(cryptKey1.substring(10,12),16) << 16 ) & 0x0FFFFFFFFl);
            p0[1] += cryptKey1.substring(12,14).length() == 0 ? 0 : ((Long.parseLong(cryptKey1.substring(12,14),16) << 8 ) & 0x0FFFFFFFFl);
            p0[1] += cryptKey1.substring(14,16).length() == 0 ? 0 : (Long.parseLong(cryptKey1.substring(14,16),16) & 0x0FFFFFFFFl);
            p0[1] = p0[1] & 0x0FFFFFFFFl;
            // Chains the second ciphertext into the first key half.
            p0[0] = p0[0] ^ v1;
            p0[1] = p0[1] ^ v2;

            //Step 5: Encrypt the resulting section
            r = xtea.encrypt((StringHelper.padLeftZeros(Long.toHexString(p0[0]), 8)+StringHelper.padLeftZeros(Long.toHexString(p0[1]), 8)).toUpperCase());
            r = StringHelper.padLeftZeros(r, 16);

            // Third block added. Its words go on to be XORed with the second key half.
            packetBody += r;
            v1 = r.substring(0,2).length() == 0 ? 0 : ((Long.parseLong(r.substring(0,2),16) << 24 ) & 0x0FFFFFFFFl);
            v1 += r.substring(2,4).length() == 0 ? 0 : ((Long.parseLong(r.substring(2,4),16) << 16 ) & 0x0FFFFFFFFl);
            v1 += r.substring(4,6).length() == 0 ? 0 : ((Long.parseLong(r.substring(4,6),16) << 8 ) & 0x0FFFFFFFFl);
            v1 += r.substring(6,8).length() == 0 ? 0 : (Long.parseLong(r.substring(6,8),16) & 0x0FFFFFFFFl);
            v1 = v1 & 0x0FFFFFFFFl;
            v2 = r.substring(8,10).length() == 0 ? 0 : ((Long.parseLong(r.substring(8,10),16) << 24 ) & 0x0FFFFFFFFl);
            v2 += r.substring(10,12).length() == 0 ? 0 : ((Long.parseLong(r.substring(10,12),16) << 16 ) & 0x0FFFFFFFFl);
            v2 += r.substring(12,14).length() == 0 ? 0 : ((Long.parseLong(r.substring(12,14),16) << 8 ) & 0x0FFFFFFFFl);
            v2 += r.substring(14,16).length() == 0 ? 0 : (Long.parseLong(r.substring(14,16),16) & 0x0FFFFFFFFl);
            v2 = v2 & 0x0FFFFFFFFl;

            //Step 6: Xor the resulting encrypted-message with Crypt Key Part 2
            p0[0] = cryptKey2.substring(0,2).length() == 0 ? 0 : ((Long.parseLong(cryptKey2.substring(0,2),16) << 24 ) & 0x0FFFFFFFFl);
            p0[0] += cryptKey2.substring(2,4).length() == 0 ? 0 : ((Long.parseLong(cryptKey2.substring(2,4),16) << 16 ) & 0x0FFFFFFFFl);
            p0[0] += cryptKey2.substring(4,6).length() == 0 ? 0 : ((Long.parseLong(cryptKey2.substring(4,6),16) << 8 ) & 0x0FFFFFFFFl);
            p0[0] += cryptKey2.substring(6,8).length() == 0 ? 0 : (Long.parseLong(cryptKey2.substring(6,8),16) & 0x0FFFFFFFFl);
            p0[0] = p0[0] & 0x0FFFFFFFFl;
            p0[1] = cryptKey2.substring(8,10).length() == 0 ? 0 : ((Long.parseLong(cryptKey2.substring(8,10),16) << 24 ) & 0x0FFFFFFFFl);
            p0[1] += cryptKey2.substring(10,12).length() == 0 ? 0 : ((Long.parseLong(cryptKey2.substring(10,12),16) << 16 ) & 0x0FFFFFFFFl);
            p0[1] += cryptKey2.substring(12,14).length() == 0 ? 0 : ((Long.parseLong(cryptKey2.substring(12,14),16) << 8 ) & 0x0FFFFFFFFl);
            p0[1] += cryptKey2.substring(14,16).length() == 0 ? 0 : (Long.parseLong(cryptKey2.substring(14,16),16) & 0x0FFFFFFFFl);
            p0[1] = p0[1] & 0x0FFFFFFFFl;
            // Chains the third ciphertext into the second key half.
            p0[0] = p0[0] ^ v1;
            p0[1] = p0[1] ^ v2;

            //Step 7: Encrypt the resulting section
            r = xtea.encrypt((StringHelper.padLeftZeros(Long.toHexString(p0[0]), 8)+StringHelper.padLeftZeros(Long.toHexString(p0[1]), 8)).toUpperCase());
            r = StringHelper.padLeftZeros(r, 16);

            // Fourth block added. Its words go on to be XORed with extraData.
            packetBody += r;
            v1 = r.substring(0,2).length() == 0 ? 0 : ((Long.parseLong(r.substring(0,2),16) << 24 ) & 0x0FFFFFFFFl);
            v1 += r.substring(2,4).length() == 0 ? 0 : ((Long.parseLong(r.substring(2,4),16) << 16 ) & 0x0FFFFFFFFl);
            v1 += r.substring(4,6).length() == 0 ? 0 : ((Long.parseLong(r.substring(4,6),16) << 8 ) & 0x0FFFFFFFFl);
            v1 += r.substring(6,8).length() == 0 ? 0 : (Long.parseLong(r.substring(6,8),16) & 0x0FFFFFFFFl);
            v1 = v1 & 0x0FFFFFFFFl;
            v2 = r.substring(8,10).length() == 0 ? 0 : ((Long.parseLong(r.substring(8,10),16) << 24 ) & 0x0FFFFFFFFl);
            v2 += r.substring(10,12).length() == 0 ? 0 : ((Long.parseLong(r.substring(10,12),16) << 16 ) & 0x0FFFFFFFFl);
            v2 += r.substring(12,14).length() == 0 ? 0 : ((Long.parseLong(r.substring(12,14),16) << 8 ) & 0x0FFFFFFFFl);
            v2 += r.substring(14,16).length() == 0 ? 0 : (Long.parseLong(r.substring(14,16),16) & 0x0FFFFFFFFl);
            v2 = v2 & 0x0FFFFFFFFl;

            //Step 8: Xor the resulting encrypted-message with ExtraData
            p0[0] = extraData.substring(0,2).length() == 0 ? 0 : ((Long.parseLong(extraData.substring(0,2),16) << 24 ) & 0x0FFFFFFFFl);
            p0[0] += extraData.substring(2,4).length() == 0 ? 0 : ((Long.parseLong(extraData.substring(2,4),16) << 16 ) & 0x0FFFFFFFFl);
            p0[0] += extraData.substring(4,6).length() == 0 ? 0 : ((Long.parseLong(extraData.substring(4,6),16) << 8 ) & 0x0FFFFFFFFl);
            p0[0] += extraData.substring(6,8).length() == 0 ? 0 : (Long.parseLong(extraData.substring(6,8),16) & 0x0FFFFFFFFl);
            p0[0] = p0[0] & 0x0FFFFFFFFl;
            p0[1] = extraData.substring(8,10).length() == 0 ? 0 : ((Long.parseLong(extraData.substring(8,10),16) << 24 ) & 0x0FFFFFFFFl);
            p0[1] += extraData.substring(10,12).length() == 0 ? 0 : ((Long.parseLong(extraData.substring(10,12),16) << 16 ) & 0x0FFFFFFFFl);
            p0[1] += extraData.substring(12,14).length() == 0 ? 0 : ((Long.parseLong(extraData.substring(12,14),16) << 8 ) & 0x0FFFFFFFFl);
            p0[1] += extraData.substring(14,16).length() == 0 ? 0 : (Long.parseLong(extraData.substring(14,16),16) & 0x0FFFFFFFFl);
            p0[1] = p0[1] & 0x0FFFFFFFFl;
            // Chains the fourth ciphertext into the padded extraData.
            p0[0] = p0[0] ^ v1;
            p0[1] = p0[1] ^ v2;

            //Step 9: Encrypt the resulting section
            r = xtea.encrypt((StringHelper.padLeftZeros(Long.toHexString(p0[0]), 8)+StringHelper.padLeftZeros(Long.toHexString(p0[1]), 8)).toUpperCase());
            r = StringHelper.padLeftZeros(r, 16);

            // Fifth and last block. The frame below wraps the full body as BG*<body>#\r\n.
            packetBody += r;

            //Define Packet Preamble
            String packet = String.format("BG*%s#\r\n", packetBody);

            // Logs the framed packet and the time taken to encrypt it.
            debug("EncryptRequest", "COMPLETE: Request Encrypted (" +" Duration:"+( System.currentTimeMillis() - encryptStartTime )+": "+packet+"(TID: "+tid+")");
            event.log("[BluetoothAPController] COMPLETE: Request Encrypted (" +" Duration:"+( System.currentTimeMillis() - encryptStartTime )+")", packet);

            // Looks the device up again through the client by MAC address, so the connection goes
            // through this client.
            RxBleDevice device = bleClient.getBleDevice(bleDevice.getMacAddress());

            // A null lookup gives BluetoothAPNotFoundException without ever trying the lock.
            if (device != null) {
                Log.d(TAG, "QUEUE: Trigger Bluetooth Access Point ");
                event.log("[BluetoothAPController] QUEUE: Trigger Bluetooth Access Point ", "("+device.getMacAddress()+")");

                //Only a subscription that actually took the lock may release it
                final AtomicBoolean lockAcquired = new AtomicBoolean(false);
                // The Completable runs on each subscription and gates the exchange behind the
                // shared mutex. The inner trigger is called while the chain is built, so its first
                // log lines come before any lock attempt. The connection itself starts only after
                // the lock step completes.
                return Completable
                        .create(emitter -> {
                            try{
                                Log.d(TAG,"[Trigger] QUEUE: Attempting to Acquire Trigger Lock...");
                                // A zero wait means a trigger that is already running makes this
                                // one fail at once instead of blocking.
                                if( mTriggerMutex.tryAcquire(0, TimeUnit.MILLISECONDS) ) {
                                    // Marks this subscription as the lock holder so doFinally
                                    // knows to release the permit.
                                    lockAcquired.set(true);
                                    emitter.onComplete();
                                } else {
                                    // Lock already held: the exchange never starts, and
                                    // lockAcquired stays false.
                                    emitter.onError(new BluetoothTriggerConcurrencyException());
                                }
                            }catch(Exception e){
                                // Any exception from the lock attempt, such as an interrupt, fails
                                // the Single instead of escaping.
                                emitter.onError(e);
                            }
                        })
                        .andThen( trigger(bleClient, event, device, packet.getBytes())
                                .timeout(mTriggerTimeoutInMilliseconds, TimeUnit.MILLISECONDS)
                        )
                        .doFinally(() -> {
                            // getAndSet(false) releases the permit at most once, and only when
                            // this subscription took it. This covers success, error, timeout and
                            // disposal alike.
                            if( mTriggerMutex != null && lockAcquired.getAndSet(false) )
                                mTriggerMutex.release();
                        });
            }
            else {
                // Returned as an error Single, in line with the method's other failures.
                return Single.error(new BluetoothAPNotFoundException());
            }

        }catch(Exception e){
            // Logs the build failure. The same exception is then delivered to the subscriber.
            debug("EncryptRequest", "Exception: "+e.toString());
            return Single.error(e);
        }
    }

    /**
     * Runs the BLE exchange: connect, enable notifications, write the request, and wait for one
     * notification that carries the result. The returned Single emits the event updated with that
     * result and the elapsed time. An empty or null request fails without connecting.
     */
    @Override
    public Single<TriggerEvent> trigger(RxBleClient bleClient, TriggerEvent event, RxBleDevice bleDevice, byte[] request) throws UnsupportedBluetoothRemoteException{
        // Reference time for the connection duration that is logged once connected.
        long triggerTime = System.currentTimeMillis();
        debug("Trigger", "QUEUE: Connecting to BLE Device... (" + bleDevice.getMacAddress()+")");
        event.log("[BluetoothAPController] QUEUE: Connecting to BLE Device... ", "("+bleDevice.getMacAddress()+")");

        // Reference time for the total duration stored in the event, measured from here to the
        // response.
        long connectStartTime = System.currentTimeMillis();

        // Only a non-empty request reaches the device. Otherwise the error at the end of the
        // method is returned.
        if (request != null && request.length != 0) {
            // establishConnection(false) makes a direct connection, not a background auto-connect.
            // firstOrError below takes the first event and disposes the chain, which drops the
            // connection. It fails with NoSuchElementException if the chain completes with no
            // event.
            return bleDevice
                    .establishConnection(false)
                    .timeout(mConnectionTimeoutInMilliseconds, TimeUnit.MILLISECONDS)
                    .delay(10, TimeUnit.MILLISECONDS)
                    .flatMap(device -> {
                        debug("Trigger","COMPLETE: Ble Device Connected...");
                        debug("Trigger","QUEUE: Setup Trigger Notification");
                        debug("Trigger","CONNECTION: "+String.valueOf(device));

                        event.log("[BluetoothAPController] COMPLETE: Ble Device Connected...", "("+bleDevice.getMacAddress()+")", " (Duration: "+(System.currentTimeMillis() - triggerTime)+")");
                        event.log("[BluetoothAPController] QUEUE: Setup Trigger Notification");
                        event.log("[BluetoothAPController] CONNECTION: "+String.valueOf(device));

                        long startTriggerNotificationTS = System.currentTimeMillis();
                        // Notifications are enabled before the write, so the device's reply cannot
                        // arrive unheard. The 200 ms delay spaces the write after notification
                        // setup.
                        return device.setupNotification(getNotificationUUID())
                                .delay(200, TimeUnit.MILLISECONDS)
                                .flatMap(notificationObservable -> {
                                    debug("Trigger", "COMPLETE: Notification Trigger Setup Complete (Duration: " + (System.currentTimeMillis() - startTriggerNotificationTS) + ")");
                                    debug("Trigger", "QUEUE: Writing to Characteristic... : " + new String(request, StandardCharsets.UTF_8));

                                    event.log("[BluetoothAPController] COMPLETE: Notification Trigger Setup Complete", " (Duration: " + (System.currentTimeMillis() - startTriggerNotificationTS) + ")");
                                    event.log("[BluetoothAPController] QUEUE: Writing to Characteristic...");

                                    long triggerWriteStartTS = System.currentTimeMillis();
                                    // combineLatest fires only once both the write has finished
                                    // and the first notification has arrived. take(1) makes sure
                                    // only one response is used.
                                    return Observable.combineLatest(device.writeCharacteristic(getWriteUUID(), request).toObservable(), notificationObservable.take(1), (characteristic, bytes) -> {
                                        debug("Trigger", "COMPLETE: Received Response from Device...(Duration: " + (System.currentTimeMillis() - triggerWriteStartTS) + ")");
                                        event.log("[BluetoothAPController] COMPLETE: Received Response from Device...", "(Duration: " + (System.currentTimeMillis() - triggerWriteStartTS) + ")");
                                        event.log("[BluetoothAPController] Device Response: "+new String(bytes, StandardCharsets.UTF_8));

                                        // The notification bytes become the event's result, and
                                        // the result code is logged from it below.
                                        event.setResult(bytes);
                                        // The total time from just before connecting to the
                                        // response.
                                        event.setDuration(System.currentTimeMillis() - connectStartTime);

                                        debug("Trigger", "RESPONSE: " + new String(bytes, StandardCharsets.UTF_8) + " Result Code: " + event.getResultCode());

                                        // This one event is what firstOrError delivers to the
                                        // subscriber.
                                        return event;
                                    });
                                }); // Note: it is best practice to unregister notification when not needed
                    })
                    .firstOrError()
                    .doOnError(throwable -> {
                        // Errors on this path, including timeouts, are recorded in the event's log
                        // and error before they are passed on.
                        debug("Trigger", "ERROR: " + throwable.toString());
                        event.log("[BluetoothAPController] ERROR: Trigger Event Failed.", "" + throwable.toString());
                        event.setError(throwable);
                    });
        }
        // Reached only when the request is null or empty.
        return Single.error(new InvalidBluetoothRequestException());
    }

    /**
     * Logs the service UUID, then returns a new empty list.
     */
    @Override
    public List<ScanFilter> getScanFilters() {
        debug("getScanFilters", "ScanFilters: "+getServiceUUID().toString());

        List<ScanFilter> resultList = new ArrayList<>();

        resultList.add(new ScanFilter.Builder().setServiceUuid(getServiceUUID()).build());

        //Scanning is left unfiltered
        return new ArrayList<>();
    }

    /**
     * The service UUID, built fresh on each call.
     */
    @Override
    public ParcelUuid getServiceUUID(){
        return new ParcelUuid(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
    }

    /**
     * The notification characteristic has the same UUID as the write characteristic, so replies
     * come back on the characteristic that was written.
     */
    @Override
    public UUID getNotificationUUID(){
        return UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Same UUID as the notification characteristic.
     */
    @Override
    public UUID getWriteUUID(){
        return UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    }

    /**
     * True only when the version string starts with an upper-case ASCII letter. For example "B12"
     * gives true, while "b12", "1A", null and "" give false.
     */
    @Override
    public boolean supports(String remoteVersion) {
        boolean isVer = false;
        // Null or empty input skips the switch, so the result stays false.
        if(!StringHelper.isNullOrEmpty(remoteVersion) )
        switch(remoteVersion.charAt(0)){
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
            case 'G':
            case 'H':
            case 'I':
            case 'J':
            case 'K':
            case 'L':
            case 'M':
            case 'N':
            case 'O':
            case 'P':
            case 'Q':
            case 'R':
            case 'S':
            case 'T':
            case 'U':
            case 'V':
            case 'W':
            case 'X':
            case 'Y':
            case 'Z':
                isVer = true;
                break;
        }
        return isVer;
    }

    /**
     * Accepts any non-null, non-empty address. Its format is not checked.
     */
    @Override
    public boolean supportsMacAddress(String remoteAddress) {
        return !StringHelper.isNullOrEmpty(remoteAddress);
    }
}
