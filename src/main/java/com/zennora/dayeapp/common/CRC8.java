package com.zennora.dayeapp.common;

/**
 * The firmware frames' check: CRC-8/MAXIM (reflected polynomial 0x31, initial value 0).
 * "123456789" gives 0xA1.
 */
public class CRC8 {

    public static byte calcCrc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            // Masking stops sign extension, so bytes above 0x7F add no high bits.
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x01) != 0) {
                    // 0x8C is 0x31 with its bits reversed.
                    crc = (crc >>> 1) ^ 0x8C;
                } else {
                    crc >>>= 1;
                }
            }
        }
        // Empty input gives 0.
        return (byte) crc;
    }
}
