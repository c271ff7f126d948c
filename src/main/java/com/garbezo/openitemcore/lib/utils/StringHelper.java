package com.garbezo.openitemcore.lib.utils;

public class StringHelper {

    /**
     * A string of only spaces counts as not empty.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Pads the value on the left with '0' up to the given length; a longer value is kept whole.
     */
    public static String padLeftZeros(String value, int length) {
        StringBuilder builder = new StringBuilder();
        // padLeftZeros("42", 5) gives "00042"; a null value throws NullPointerException.
        for (int i = value.length(); i < length; i++) {
            builder.append('0');
        }
        return builder.append(value).toString();
    }
}
