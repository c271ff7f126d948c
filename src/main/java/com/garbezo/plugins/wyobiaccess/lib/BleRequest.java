/*
 * Builds the encrypted command string sent to a gate over Bluetooth Low Energy, plus the scan
 * timeout and signal threshold used to find that gate. The private constructor stores the fixed
 * fields and derives a transaction ID from a GUID. Builder then applies optional scan settings. In
 * build it stamps the current time and runs encrypt, storing the framed request on the instance.
 * encrypt lays out five 16-hex-character plaintext blocks, encrypts each with Xtea, and XORs each
 * ciphertext into the next plaintext before encrypting it, chaining the blocks like CBC.
 */
package com.garbezo.plugins.wyobiaccess.lib;

import android.util.Log;

import com.garbezo.plugins.wyobiaccess.lib.exceptions.XteaEncryptionException;
import com.garbezo.openitemcore.lib.coms.bluetooth.Xtea;
import com.garbezo.openitemcore.lib.utils.StringHelper;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings({"WeakerAccess", "unused"})
public class BleRequest {
    private static final String TAG = "BleRequest";
    public static final int DEFAULT_TIMEOUT_SCAN_IN_MILLISECONDS = 5 * 1000; // five (5) seconds
    public static final int DEFAULT_SIGNAL_THRESHOLD = -90; // -90dBm
    public static final int MESSAGE_TYPE_LOCAL = 0x01;
    public static final int MESSAGE_TYPE_ACCESS_RECORD = 0x02;
    public static final int MESSAGE_TYPE_TEMP_PIN = 0x03;
    public static final String DEFAULT_EXTRA_DATA = "0000000000000000";
    // Shared by all requests and used only to draw the random byte that brackets the timestamp in
    // block 1, so requests built within the same second usually start from different plaintext.
    private static final SecureRandom RANDOM = new SecureRandom();


    private BluetoothManager mManager;
    private String mRemoteName;
    private String mRemoteAddress;
    // -1 marks the timeout as unset; getScanTimeout then returns
    // DEFAULT_TIMEOUT_SCAN_IN_MILLISECONDS.
    private int mScanTimeout = -1;
    // 0 marks the threshold as unset, so an explicit threshold of 0 dBm cannot be stored and reads
    // back as -90.
    private int mSignalThreshold = 0;
    // The framed, encrypted command; it stays null until Builder.build sets it.
    private String mRequest;
    private int mRelay;
    private int mMessageType;
    private String mSerialNumber;
    private String mContactGUID;
    // The transaction ID, which is left-padded to 16 characters to form plaintext block 5.
    private String mExtraData;


    // The message type is always MESSAGE_TYPE_LOCAL here, and Builder has no setter for it.
    // transactionGuid must have at least 17 characters, or the substring below throws.
    private BleRequest(String transactionGuid, BluetoothManager manager, String gateName, String gateAddress, int relay, String contactGuid, String sn) {
        setBluetoothManager(manager);
        setRemoteName(gateName);
        setRemoteAddress(gateAddress);
        setRelay(relay);
        setContactGUID(contactGuid);
        setDeviceSerialNumber(sn);
        setMessageType(MESSAGE_TYPE_LOCAL);

        Log.d(TAG, "Contact GUID: " + contactGuid);
        Log.d(TAG, "Transaction GUID: " + transactionGuid);
        // For a GUID in the 8-4-4-4-12 form, the last 17 characters are the final group of 4, a
        // dash and the group of 12. Removing the dash leaves 16 hex digits, exactly one block.
        String transactionId = transactionGuid.substring(transactionGuid.length() - 17, transactionGuid.length()).replace("-", "");
        // Only the logged copy is uppercased; the stored transaction ID keeps the input's case.
        Log.d(TAG, "Transaction ID: " + transactionId.toUpperCase());

        setExtraData(transactionId);
    }


    public void setBluetoothManager(BluetoothManager manager) {
        this.mManager = manager;
    }


    public void setRemoteName(String gateName) {
        this.mRemoteName = gateName;
    }


    public void setRemoteAddress(String gateAddress) {
        this.mRemoteAddress = gateAddress;
    }

    public void setScanTimeout(int timeout) {
        this.mScanTimeout = timeout;
    }

    public void setSignalThreshold(int threshold) {
        this.mSignalThreshold = threshold;
    }

    public void setDeviceSerialNumber(final String serialNumber) {
        this.mSerialNumber = serialNumber;
    }

    public void setRelay(final int relay) {
        this.mRelay = relay;
    }

    public void setMessageType(final int type) {
        this.mMessageType = type;
    }

    public void setContactGUID(final String guid) {
        this.mContactGUID = guid;
    }


    public BluetoothManager getBluetoothManager() {
        return this.mManager;
    }


    public String getRemoteName() {
        return this.mRemoteName;
    }


    public String getRemoteAddress() {
        return this.mRemoteAddress;
    }


    // Falls back to five seconds when no timeout was set.
    public int getScanTimeout() {
        if (mScanTimeout != -1) return mScanTimeout;
        return DEFAULT_TIMEOUT_SCAN_IN_MILLISECONDS;
    }

    public int getSignalThreshold() {
        if (mSignalThreshold != 0) return mSignalThreshold;
        return DEFAULT_SIGNAL_THRESHOLD;
    }


    // build must have run first; before that getRequest returns null and this call throws
    // NullPointerException.
    public byte[] getRequestPayload() {
        return this.getRequest().getBytes();
    }

    public void setExtraData(String text) {
        this.mExtraData = text;
    }

    // Null or empty extra data falls back to DEFAULT_EXTRA_DATA, so block 5 still gets 16
    // characters to split.
    public String getExtraData() {
        return StringHelper.isNullOrEmpty(mExtraData) ? DEFAULT_EXTRA_DATA : mExtraData;
    }

    public int getMessageType() {
        return mMessageType;
    }

    public int getRelay() {
        return mRelay;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getContactGUID() {
        return mContactGUID;
    }


    public void setRequest(String request) {
        this.mRequest = request;
    }


    public String getRequest() {
        return mRequest;
    }


    // Shows the effective threshold and timeout, defaults included, and labels getExtraData as the
    // transaction ID.
    @Override
    public String toString() {
        return "Signal Threshold: (" + getSignalThreshold() + ") " +
                "\nScan Timeout: (" + getScanTimeout() + "ms) " +
                "\nRequest: " + getRequest() +
                "\nDevice Name: " + getRemoteName() +
                "\nDevice Address: " + getRemoteAddress() +
                "\nRelay: " + getRelay() +
                "\nSerial Number: " + getSerialNumber() +
                "\nContact GUID: " + getContactGUID() +
                "\nTransaction ID: " + getExtraData();

    }


    /*
        Builder of BleRequest
     */
    public static class Builder {
        /**
         * Every setter and build change this one instance. Calling build again re-encrypts with a
         * fresh time and random byte and overwrites the earlier request.
         */
        private BleRequest mInstance;

        public Builder(String transactionGuid, BluetoothManager bluetoothManager, String remoteName, String remoteAddress, int relay, String contactGuid, String sn) {
            Log.d(TAG, "Remote Name: " + remoteName);
            Log.d(TAG, "Remote Address: " + remoteAddress);
            mInstance = new BleRequest(transactionGuid, bluetoothManager, remoteName, remoteAddress, relay, contactGuid, sn);
        }


        public Builder setScanTimeout(int timeout) {
            mInstance.setScanTimeout(timeout);
            return this;
        }


        public Builder setSignalThreshold(int threshold) {
            mInstance.setSignalThreshold(threshold);
            return this;
        }


        /**
         * The timestamp is 12 digits in yyMMddHHmmss order, in the device's default time zone. The
         * stored request is "BG*", then 80 encrypted hex characters, then "#" and CR LF.
         */
        public BleRequest build(String encryptionKey) throws XteaEncryptionException {
            DateFormat df = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
            String date = df.format(new Date());

            mInstance.setRequest(String.format("BG*%s#\r\n", encrypt(encryptionKey, date, mInstance.getMessageType(), mInstance.getRelay(), mInstance.getSerialNumber(), mInstance.getContactGUID(), mInstance.getExtraData())));
            return mInstance;
        }


        /**
         * Returns five encrypted 16-character blocks joined into 80 characters. Any failure is
         * wrapped in XteaEncryptionException, for example a short serial number or GUID, a non-hex
         * character, or an Xtea error.
         */
        @SuppressWarnings("ConstantConditions")
        private String encrypt(String encryptionKey, String rtc, int messageType, int relay, String serialNumber, String contactGuid, String extraData) throws XteaEncryptionException {
            Xtea xtea;
            try {
                // Initialize XTEA with Encryption Key
                xtea = new Xtea(encryptionKey);

                // Random Hex for Day of Week
                int dataUnsigned8Bit = RANDOM.nextInt(256) & 0xFF;
                // Integer.toHexString gives one digit for values below 16, e.g. 10 → "a". Padding
                // turns that into "0a", so block 1 stays 2 + 12 + 2 = 16 characters.
                String dayOfWeek = StringHelper.padLeftZeros(Integer.toHexString(dataUnsigned8Bit), 2);

                // Construct Block 1
                // Day Of Week; RTC[yyMMddHHmmss]; Day Of Week
                String block1 = dayOfWeek + rtc + dayOfWeek;

                // Construct Block 2
                // Message Type; Relay; Serial Number
                String messageTypeHex = StringHelper.padLeftZeros(Integer.toHexString(messageType & 0xFF), 2);
                // Masking with 0xFF keeps only the low byte, e.g. relay 257 → 0x01 → "01".
                // Negative values also map into 00..ff.
                String relayHex = StringHelper.padLeftZeros(Integer.toHexString(relay & 0xFF), 2);
                // Only the first 16 characters are read below. serialNumber must therefore supply
                // at least 12 characters that parse as hex, and any characters beyond those 12 do
                // not reach the ciphertext.
                String block2 = messageTypeHex + relayHex + serialNumber;

                // Remove any dash from GUID
                String guid = contactGuid.replace("-", "");

                // Construct Block 3
                // First (16) hexadecimal characters of GUID
                String block3 = guid.substring(0, 16);

                // Construct Block 4
                // The remaining (16) hexadecimal characters of GUID
                String block4 = guid.substring(16);

                // Construct Block 5
                // Transaction ID padded left with zeros to (16) characters
                String block5 = StringHelper.padLeftZeros(extraData, 16);

                Log.d(TAG, "Block 1: " + block1);
                Log.d(TAG, "Block 2: " + block2);
                Log.d(TAG, "Block 3: " + block3);
                Log.d(TAG, "Block 4: " + block4);
                Log.d(TAG, "Block 5: " + block5);


                // Encrypt block1 and pad with zeros when length is less than 16
                block1 = StringHelper.padLeftZeros(xtea.encrypt(block1), 16);
                Log.d(TAG, "[Encrypted] ]Block 1: " + block1);
                String e1;


                // Calculate Block for CBC
                long a[] = new long[2];
                a[0] = (Long.parseLong(block1.substring(0, 2), 16) << 24 & 0xFFFFFFFFL);
                a[0] += (Long.parseLong(block1.substring(2, 4), 16) << 16 & 0xFFFFFFFFL);
                a[0] += (Long.parseLong(block1.substring(4, 6), 16) << 8 & 0xFFFFFFFFL);
                a[0] += (Long.parseLong(block1.substring(6, 8), 16) & 0xFFFFFFFFL);
                a[0] = a[0] & 0xFFFFFFFFL;

                a[1] = (Long.parseLong(block1.substring(8, 10), 16) << 24 & 0xFFFFFFFFL);
                a[1] += (Long.parseLong(block1.substring(10, 12), 16) << 16 & 0xFFFFFFFFL);
                a[1] += (Long.parseLong(block1.substring(12, 14), 16) << 8 & 0xFFFFFFFFL);
                a[1] += (Long.parseLong(block1.substring(14, 16), 16) & 0xFFFFFFFFL);
                a[1] = a[1] & 0xFFFFFFFFL;

                // Packs the next plaintext block the same way. The XOR with the previous
                // ciphertext is the chaining step, so a change in any earlier block alters every
                // later ciphertext.
                long b[] = new long[2];
                b[0] = (Long.parseLong(block2.substring(0, 2), 16) << 24 & 0xFFFFFFFFL);
                b[0] += (Long.parseLong(block2.substring(2, 4), 16) << 16 & 0xFFFFFFFFL);
                b[0] += (Long.parseLong(block2.substring(4, 6), 16) << 8 & 0xFFFFFFFFL);
                b[0] += (Long.parseLong(block2.substring(6, 8), 16) & 0xFFFFFFFFL);
                b[0] = b[0] & 0xFFFFFFFFL;

                b[1] = (Long.parseLong(block2.substring(8, 10), 16) << 24 & 0xFFFFFFFFL);
                b[1] += (Long.parseLong(block2.substring(10, 12), 16) << 16 & 0xFFFFFFFFL);
                b[1] += (Long.parseLong(block2.substring(12, 14), 16) << 8 & 0xFFFFFFFFL);
                b[1] += (Long.parseLong(block2.substring(14, 16), 16) & 0xFFFFFFFFL);
                b[1] = b[1] & 0xFFFFFFFFL;

                b[0] ^= a[0];
                b[1] ^= a[1];


                // Long.toHexString drops leading zeros, e.g. 0x00001234 → "1234". Each word is
                // therefore padded back to 8 characters, keeping the block at 16.
                String block = StringHelper.padLeftZeros(Long.toHexString(b[0]), 8) + StringHelper.padLeftZeros(Long.toHexString(b[1]), 8);
                e1 = block.toUpperCase();

                // Padd Block 2 when length is less than 16
                block2 = StringHelper.padLeftZeros(xtea.encrypt(e1), 16);
                Log.d(TAG, "[Encrypted] ]Block 2: " + block2);

                // Calculate Block for CBC
                a[0] = (Long.parseLong(block2.substring(0, 2), 16) << 24 & 0xFFFFFFFFL);
                a[0] += (Long.parseLong(block2.substring(2, 4), 16) << 16 & 0xFFFFFFFFL);
                a[0] += (Long.parseLong(block2.substring(4, 6), 16) << 8 & 0xFFFFFFFFL);
                a[0] += (Long.parseLong(block2.substring(6, 8), 16) & 0xFFFFFFFFL);
                a[0] = a[0] & 0xFFFFFFFFL;

                a[1] = (Long.parseLong(block2.substring(8, 10), 16) << 24 & 0xFFFFFFFFL);
                a[1] += (Long.parseLong(block2.substring(10, 12), 16) << 16 & 0xFFFFFFFFL);
                a[1] += (Long.parseLong(block2.substring(12, 14), 16) << 8 & 0xFFFFFFFFL);
                a[1] += (Long.parseLong(block2.substring(14, 16), 16) & 0xFFFFFFFFL);
                a[1] = a[1] & 0xFFFFFFFFL;

                b[0] = (Long.parseLong(block3.substring(0, 2), 16) << 24 & 0xFFFFFFFFL);
                b[0] += (Long.parseLong(block3.substring(2, 4), 16) << 16 & 0xFFFFFFFFL);
                b[0] += (Long.parseLong(block3.substring(4, 6), 16) << 8 & 0xFFFFFFFFL);
                b[0] += (Long.parseLong(block3.substring(6, 8), 16) & 0xFFFFFFFFL);
                b[0] = b[0] & 0xFFFFFFFFL;

                b[1] = (Long.parseLong(block3.substring(8, 10), 16) << 24 & 0xFFFFFFFFL);
                b[1] += (Long.parseLong(block3.substring(10, 12), 16) << 16 & 0xFFFFFFFFL);
                b[1] += (Long.parseLong(block3.substring(12, 14), 16) << 8 & 0xFFFFFFFFL);
                b[1] += (Long.parseLong(block3.substring(14, 16), 16) & 0xFFFFFFFFL);
                b[1] = b[1] & 0xFFFFFFFFL;

                b[0] ^= a[0];
                b[1] ^= a[1];

                block = StringHelper.padLeftZeros(Long.toHexString(b[0]), 8) + StringHelper.padLeftZeros(Long.toHexString(b[1]), 8);
                e1 = block.toUpperCase();

                block3 = StringHelper.padLeftZeros(xtea.encrypt(e1), 16);
                Log.d(TAG, "[Encrypted] ]Block 3: " + block3);

                // Block 3's ciphertext becomes the chaining value for block 4.
                a[0] = (Long.parseLong(block3.substring(0, 2), 16) << 24 & 0xFFFFFFFFL);
                a[0] += (Long.parseLong(block3.substring(2, 4), 16) << 16 & 0xFFFFFFFFL);
                a[0] += (Long.parseLong(block3.substring(4, 6), 16) << 8 & 0xFFFFFFFFL);
                a[0] += (Long.parseLong(block3.substring(6, 8), 16) & 0xFFFFFFFFL);
                a[0] = a[0] & 0xFFFFFFFFL;

                a[1] = (Long.parseLong(block3.substring(8, 10), 16) << 24 & 0xFFFFFFFFL);
                a[1] += (Long.parseLong(block3.substring(10, 12), 16) << 16 & 0xFFFFFFFFL);
                a[1] += (Long.parseLong(block3.substring(12, 14), 16) << 8 & 0xFFFFFFFFL);
                a[1] += (Long.parseLong(block3.substring(14, 16), 16) & 0xFFFFFFFFL);
                a[1] = a[1] & 0xFFFFFFFFL;

                b[0] = (Long.parseLong(block4.substring(0, 2), 16) << 24 & 0xFFFFFFFFL);
                b[0] += (Long.parseLong(block4.substring(2, 4), 16) << 16 & 0xFFFFFFFFL);
                b[0] += (Long.parseLong(block4.substring(4, 6), 16) << 8 & 0xFFFFFFFFL);
                b[0] += (Long.parseLong(block4.substring(6, 8), 16) & 0xFFFFFFFFL);
                b[0] = b[0] & 0xFFFFFFFFL;

                b[1] = (Long.parseLong(block4.substring(8, 10), 16) << 24 & 0xFFFFFFFFL);
                b[1] += (Long.parseLong(block4.substring(10, 12), 16) << 16 & 0xFFFFFFFFL);
                b[1] += (Long.parseLong(block4.substring(12, 14), 16) << 8 & 0xFFFFFFFFL);
                b[1] += (Long.parseLong(block4.substring(14, 16), 16) & 0xFFFFFFFFL);
                b[1] = b[1] & 0xFFFFFFFFL;

                b[0] ^= a[0];
                b[1] ^= a[1];

                block = StringHelper.padLeftZeros(Long.toHexString(b[0]), 8) + StringHelper.padLeftZeros(Long.toHexString(b[1]), 8);
                e1 = block.toUpperCase();

                block4 = StringHelper.padLeftZeros(xtea.encrypt(e1), 16);
                Log.d(TAG, "[Encrypted] ]Block 4: " + block4);

                // Block 4's ciphertext becomes the chaining value for block 5, the transaction ID.
                a[0] = (Long.parseLong(block4.substring(0, 2), 16) << 24 & 0xFFFFFFFFL);
                a[0] += (Long.parseLong(block4.substring(2, 4), 16) << 16 & 0xFFFFFFFFL);
                a[0] += (Long.parseLong(block4.substring(4, 6), 16) << 8 & 0xFFFFFFFFL);
                a[0] += (Long.parseLong(block4.substring(6, 8), 16) & 0xFFFFFFFFL);
                a[0] = a[0] & 0xFFFFFFFFL;

                a[1] = (Long.parseLong(block4.substring(8, 10), 16) << 24 & 0xFFFFFFFFL);
                a[1] += (Long.parseLong(block4.substring(10, 12), 16) << 16 & 0xFFFFFFFFL);
                a[1] += (Long.parseLong(block4.substring(12, 14), 16) << 8 & 0xFFFFFFFFL);
                a[1] += (Long.parseLong(block4.substring(14, 16), 16) & 0xFFFFFFFFL);
                a[1] = a[1] & 0xFFFFFFFFL;

                b[0] = (Long.parseLong(block5.substring(0, 2), 16) << 24 & 0xFFFFFFFFL);
                b[0] += (Long.parseLong(block5.substring(2, 4), 16) << 16 & 0xFFFFFFFFL);
                b[0] += (Long.parseLong(block5.substring(4, 6), 16) << 8 & 0xFFFFFFFFL);
                b[0] += (Long.parseLong(block5.substring(6, 8), 16) & 0xFFFFFFFFL);
                b[0] = b[0] & 0xFFFFFFFFL;

                b[1] = (Long.parseLong(block5.substring(8, 10), 16) << 24 & 0xFFFFFFFFL);
                b[1] += (Long.parseLong(block5.substring(10, 12), 16) << 16 & 0xFFFFFFFFL);
                b[1] += (Long.parseLong(block5.substring(12, 14), 16) << 8 & 0xFFFFFFFFL);
                b[1] += (Long.parseLong(block5.substring(14, 16), 16) & 0xFFFFFFFFL);
                b[1] = b[1] & 0xFFFFFFFFL;

                b[0] ^= a[0];
                b[1] ^= a[1];
                block = StringHelper.padLeftZeros(Long.toHexString(b[0]), 8) + StringHelper.padLeftZeros(Long.toHexString(b[1]), 8);
                e1 = block.toUpperCase();
                block5 = StringHelper.padLeftZeros(xtea.encrypt(e1), 16);
                Log.d(TAG, "[Encrypted] ]Block 5: " + block5);
                // The output holds ciphertext only; the random byte and timestamp travel inside
                // block 1.
                return block1 + block2 + block3 + block4 + block5;
            } catch (Exception e) {
                throw new XteaEncryptionException(e);
            }
        }
    }
}
