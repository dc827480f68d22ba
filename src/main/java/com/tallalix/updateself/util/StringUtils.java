/*
 * Null-tolerant string helpers: emptiness covers null as well as zero length.
 */
package com.tallalix.updateself.util;

public class StringUtils {

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    /**
     * Strips whitespace from both ends; null gives "".
     */
    public static String stripToEmpty(String string) {
        return string == null ? "" : string.trim();
    }

    public static String replace(String text, String search, String replacement) {
        // With empty text, an empty search or a null replacement, the original text comes back,
        // possibly null; String.replace swaps every occurrence, not just the first.
        if (isEmpty(text) || isEmpty(search) || replacement == null) {
            return text;
        }
        return text.replace(search, replacement);
    }
}
