// Stand-in for the com.clj.fastble BLE library, written for this project;
// the real work is done over android.bluetooth (see BleManager).
package com.clj.fastble.utils;

/** Converts between bytes and hex text. */
public class HexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /** Lower-case hex without separators; null or empty gives "". */
    public static String formatHexString(byte[] data) {
        return formatHexString(data, false);
    }

    /** Lower-case hex, one space between bytes when addSpace; null or empty gives "". */
    public static String formatHexString(byte[] data, boolean addSpace) {
        // null gives "" in this stub, while FastBle's HexUtil returns null for null or empty data.
        if (data == null) return "";
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (addSpace && i > 0) sb.append(' ');
            sb.append(DIGITS[(data[i] >> 4) & 0x0f]).append(DIGITS[data[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Reads hex digit pairs (upper or lower case). null gives an empty array, an odd last
     * digit is ignored, a non-hex character throws IllegalArgumentException.
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) return new byte[0];
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex.substring(2 * i, 2 * i + 2));
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** Removes every separator, then reads digit pairs as above. */
    public static byte[] hexStringToBytes(String hex, String separator) {
        if (hex == null) return new byte[0];
        if (separator != null && !separator.isEmpty()) hex = hex.replace(separator, "");
        return hexStringToBytes(hex);
    }
}
