/*
 * Checks how BleResponse turns a raw notification frame into a result and an error. Each case
 * wraps a two-character status code in a fixed frame, then reads getResult and getError. Code 00
 * gives RESULT_OK with no error, each listed code gives RESULT_EXCEPTION with its own exception
 * class, and 08 gives the generic unknown-response exception.
 */
package com.garbezo.plugins.wyobiaccess.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleAccessSuspendedException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleAccessTokenNotFoundException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleDecryptionException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleGateMagicCountsDepletedException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleInvalidMessageType;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleMessageExpiredException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BlePinOutOfRangeException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleWrongGateInfoException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleWrongPinException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleWrongSerialNumberException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.GateMagicLockedBleException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.InvalidBleScheduleException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.UnknownBleResponseException;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class BleResponseTest {

    private static BleResponse answer(String code) {
        // "BG*" plus 18 digits is 21 characters, so the code sits at zero-based characters 21-22,
        // followed by four filler characters and the "#\r\n" terminator; for example answer("0A")
        // builds "BG*0123456789012345670AABCD#\r\n".
        return new BleResponse(("BG*012345678901234567" + code + "ABCD#\r\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void codeZeroIsOk() {
        BleResponse response = answer("00");
        assertEquals(BleResponse.ResultCode.RESULT_OK, response.getResult());
        assertNull(response.getError());
    }

    @Test
    public void eachKnownCodeGivesItsException() {
        // Each row pairs a code with the exception class it must produce. Code 08 is absent here
        // because it is the unmapped case tested below. "0d" is written in lower case, so the test
        // fails unless lower-case hex maps as well.
        Object[][] table = {
                {"01", InvalidBleScheduleException.class},
                {"02", BleAccessTokenNotFoundException.class},
                {"03", GateMagicLockedBleException.class},
                {"04", BleAccessSuspendedException.class},
                {"05", BleGateMagicCountsDepletedException.class},
                {"06", BlePinOutOfRangeException.class},
                {"07", BleWrongPinException.class},
                {"09", BleWrongSerialNumberException.class},
                {"0A", BleWrongGateInfoException.class},
                {"0B", BleMessageExpiredException.class},
                {"0C", BleInvalidMessageType.class},
                {"0d", BleDecryptionException.class}};
        for (Object[] row : table) {
            BleResponse response = answer((String) row[0]);
            assertEquals(BleResponse.ResultCode.RESULT_EXCEPTION, response.getResult());
            // The code is passed as the assertion message, so a failure names the row that broke.
            assertEquals((String) row[0], row[1], response.getError().getClass());
        }
    }

    @Test
    public void unmappedCodeGivesUnknownBleResponseException() {
        assertEquals(UnknownBleResponseException.class, answer("08").getError().getClass());
    }
}
