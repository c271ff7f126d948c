/*
 * Checks Xtea against fixed vectors. With a hex-string key it maps 16 hex digits to 16 upper-case
 * hex digits and keeps leading zeros. With a byte key it encrypts one 8-byte block to a known
 * result and decrypts it back to the input.
 */
package com.garbezo.openitemcore.lib.coms.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XteaTest {

    private static final String KEY = "000102030405060708090a0b0c0d0e0f";

    @Test
    public void encryptsTheStandardVectorToSixteenHexDigits() {
        assertEquals("497DF3D072612CB5", new Xtea(KEY).encrypt("4142434445464748"));
        // The second half of this block's cipher is below 0x10000000: it keeps its leading zero.
        assertEquals("E63C87A408DC190F", new Xtea(KEY).encrypt("00000159E26AF2C3"));
    }

    @Test
    public void encryptsBytesLittleEndianAndDecryptsThemBack() {
        // A fresh 16-byte array is all zeros, and the block is an 8-byte zero array too.
        Xtea xtea = new Xtea(new byte[16]);
        byte[] block = xtea.encrypt(new byte[8]);
        assertArrayEquals(new byte[]{(byte) 0xD8, (byte) 0xD4, (byte) 0xE9, (byte) 0xDE,
                (byte) 0xD9, 0x1E, 0x13, (byte) 0xF7}, block);
        assertArrayEquals(new byte[8], xtea.decrypt(block));
    }
}
