/*
 * Checks how Remote parses a barcode into serial number and relay, and how its static checks
 * classify short BLE names by first letter, case and length. It ends with a BluetoothRemote whose
 * APID marks it as a v2 remote.
 */
package com.garbezo.openitemcore.lib.remotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbezo.openitemcore.lib.remotes.bluetooth.BluetoothRemote;

import org.junit.Test;

public class RemoteTest {

    @Test
    public void barcodeSplitsIntoSerialNoAndRelayOnlyAtASingleDot() {
        Remote remote = new Remote();
        // A single dot splits "A123.4" into serial "A123" and relay 4.
        remote.setBarcode("A123.4");
        assertEquals(4, remote.getRelay());
        assertEquals("A123", remote.getSerialNo());

        // With two dots, or with an empty barcode, relay is -1 and serial is empty, so values
        // parsed from an earlier barcode do not survive a bad one.
        remote.setBarcode("A.1.2");
        assertEquals(-1, remote.getRelay());
        assertEquals("", remote.getSerialNo());

        remote.setBarcode("");
        assertEquals(-1, remote.getRelay());
        assertEquals("", remote.getSerialNo());
    }

    @Test
    public void shortNameVersionFollowsCaseOfFirstLetterAndLength() {
        // v1 needs an upper-case C and 13 characters in all; the 12-character, lower-case and X
        // names all fail.
        assertTrue(Remote.isShortNameBLEv1("C123456789012"));
        assertFalse(Remote.isShortNameBLEv1("c123456789012"));
        assertFalse(Remote.isShortNameBLEv1("C12345678901"));
        assertFalse(Remote.isShortNameBLEv1("X123456789012"));

        // v2 accepts the lower-case m name, rejects the upper-case M and the 14-character name,
        // and returns false for null instead of throwing.
        assertTrue(Remote.isShortNameBLEv2("m123456789012"));
        assertFalse(Remote.isShortNameBLEv2("M123456789012"));
        assertFalse(Remote.isShortNameBLEv2("c1234567890123"));
        assertFalse(Remote.isShortNameBLEv2(null));

        // The general check accepts the two-character "C1", so it does not enforce the
        // 13-character length that the v1 check does.
        assertTrue(Remote.isShortNameBLE("C1"));
        assertFalse(Remote.isShortNameBLE("X123456789012"));

        Remote remote = (Remote) new BluetoothRemote.Builder().setAPID("c123456789012").build();
        assertTrue(remote.isBLEv2Remote());
    }
}
