/*
 * Checks the request built by BleRequest.Builder. Its text is "BG*", then 80 hex digits, then
 * "#\r\n". The test decrypts the digits with the shared key and checks the time, serial, contact
 * and transaction they carry. A malformed key makes build throw XteaEncryptionException.
 */
package com.garbezo.plugins.wyobiaccess.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbezo.openitemcore.stubs.StandInAccessPoint;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.XteaEncryptionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BleRequestTest {

    private static final String KEY = "000102030405060708090A0B0C0D0E0F";
    private static final String SERIAL = "0123456789AB";
    private static final String CONTACT = "00112233-4455-6677-8899-aabbccddeeff";
    private static final String TX = "12345678-9abc-def0-1234-56789abcdef0";

    private static BleRequest build(String tx, String key) throws XteaEncryptionException {
        // Only the transaction ID and the key vary between tests; the other builder arguments are
        // fixed, with null as the second.
        return new BleRequest.Builder(tx, null, "Gate", "AA:BB", 2, CONTACT, SERIAL).build(key);
    }

    @Test
    public void requestCarriesEncryptedDateSerialContactAndTransaction() throws Exception {
        // The time is sent in ASCII digits and Gregorian years whatever the device's locale
        Locale locale = Locale.getDefault();
        // Restoring the default in finally keeps the changed locale from reaching other tests.
        Locale.setDefault(Locale.forLanguageTag("th-TH-u-nu-thai"));
        String request;
        try {
            request = build(TX, KEY).getRequest();
        } finally {
            Locale.setDefault(locale);
        }
        // 80 hex digits make five 64-bit blocks.
        assertTrue(request, request.matches("BG\\*[0-9A-F]{80}#\r\n"));

        StringBuilder plain = new StringBuilder();
        long previous = 0;
        // Blocks start at 3, 19, 35, 51 and 67. Each decrypted block is XORed with the previous
        // ciphertext block, starting from zero, which undoes cipher block chaining.
        for (int i = 3; i < 83; i += 16) {
            String cipher = request.substring(i, i + 16);
            plain.append(String.format("%016X",
                    Long.parseUnsignedLong(StandInAccessPoint.decrypt(KEY, cipher), 16) ^ previous));
            previous = Long.parseUnsignedLong(cipher, 16);
        }
        // The first two digits repeat at positions 14 to 16, around the 12-digit yyMMddHHmmss
        // time, which must be within a minute of now.
        assertEquals(plain.substring(0, 2), plain.substring(14, 16));
        long sent = new SimpleDateFormat("yyMMddHHmmss", Locale.US).parse(plain.substring(2, 14)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - sent) < 60_000);
        // The remaining 64 digits are 0102, the serial, the contact UUID in upper case without
        // dashes, and the first 16 hex digits of the transaction ID: 4 + 12 + 32 + 16 = 64.
        assertEquals("0102" + SERIAL + "00112233445566778899AABBCCDDEEFF" + "123456789ABCDEF0",
                plain.substring(16));
    }

    @Test(expected = XteaEncryptionException.class)
    public void badKeyFailsWithXteaEncryptionException() throws Exception {
        // A string that is not hex cannot serve as a key, so build throws XteaEncryptionException.
        build(TX, "not a key");
    }
}
