package com.garbezo.plugins.wyobiaccess.lib.exceptions;

/**
 * The request could not be encrypted, for example because the key is not 32 hex digits.
 */
public class XteaEncryptionException extends Exception {
    /**
     * Keeps the failure as cause; the message becomes the cause's toString.
     */
    public XteaEncryptionException(Throwable cause) {
        super(cause);
    }
}
