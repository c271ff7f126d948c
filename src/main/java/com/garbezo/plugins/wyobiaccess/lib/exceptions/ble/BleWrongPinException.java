/*
 * Error a TriggerEvent gets when the access point answers with RESULT_WRONG_PIN.
 */
package com.garbezo.plugins.wyobiaccess.lib.exceptions.ble;

public class BleWrongPinException extends Exception {
}
