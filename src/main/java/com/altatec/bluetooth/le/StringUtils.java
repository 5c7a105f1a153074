/*
 * Renders byte arrays for logs, either as uppercase hex with an optional single space between
 * bytes or as text with unprintable bytes shown as '.'. Null or empty input gives an empty string
 * in both cases. The private constructor prevents instantiation.
 */
package com.altatec.bluetooth.le;

public class StringUtils {
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        return bytesToHexWithSpace(bytes, 0);
    }

    public static String bytesToHexWithSpace(byte[] bytes) {
        return bytesToHexWithSpace(bytes, 1);
    }
    private static String bytesToHexWithSpace(byte[] bytes, int spaces) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        spaces = (spaces < 0 ? 0 : spaces);
        // Each byte takes two digits plus the separator width, and the last byte has no separator.
        // Three bytes with one space need 2*3+2 = 8 chars, as in "0A 1B FF"; with no spaces it is
        // 2 chars per byte.
        char[] hexChars = new char[(bytes.length - 1) * (spaces+2) + 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            // The high nibble is written first.
            hexChars[(spaces+2)*j] = hexArray[v >>> 4];
            hexChars[(spaces+2)*j + 1] = hexArray[v & 0x0F];
            if (j < bytes.length-1 && spaces > 0) {
                hexChars[(spaces+2)*j + 2] = ' ';
            }
        }
        return new String(hexChars);
    }

    /**
     * Bytes from 0x80 up, control characters and the Specials block print as '.'.
     */
    public static String bytesToPrintableString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        char[] chars = new char[bytes.length];
        for (int j = 0; j < bytes.length; j++) {
            // A negative byte sign-extends into a high char, so bytes[j] >= 0 is tested before the
            // printable check.
            char cc = (char)bytes[j];
            if (bytes[j] >= 0 && isPrintableChar(cc)) {
                chars[j] = cc;
            } else {
                chars[j] = '.';
            }
        }
        return new String(chars);
    }

    private static boolean isPrintableChar(char cc) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(cc);
        // Control characters, chars outside any Unicode block and chars in the Specials block
        // count as unprintable.
        return (!Character.isISOControl(cc)) && block != null && block != Character.UnicodeBlock.SPECIALS;
    }

    private StringUtils() { }
}
