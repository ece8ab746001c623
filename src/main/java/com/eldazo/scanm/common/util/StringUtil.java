/*
 * Converts strings and objects to text or ints, falling back to "" or 0 instead of throwing.
 */
package com.eldazo.scanm.common.util;

/**
 * Null-safe string helpers.
 */
public class StringUtil {

    /** null gives "", anything else is trimmed. */
    public static String trimString(String str) {
        return str == null ? "" : str.trim();
    }

    /** The trimmed text as an int; null, "null" and anything unparsable give 0. */
    public static int trimNumber(String str) {
        try {
            // Surrounding spaces are removed first, so " 42 " gives 42, while "4.2" or "" gives 0.
            return Integer.parseInt(trimString(str));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** null gives "", anything else its toString(). */
    public static String getString(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    /** A Number gives its int value, a String its parsed int, anything else 0. */
    public static int parseInt(Object obj) {
        if (obj instanceof Number) {
            // The value is truncated, so 3.9 gives 3, and a Long beyond the int range wraps.
            return ((Number) obj).intValue();
        }
        return obj instanceof String ? trimNumber((String) obj) : 0;
    }
}
