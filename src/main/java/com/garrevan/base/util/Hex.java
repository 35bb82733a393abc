/*
 * Turns bytes into lowercase hex, two characters per byte, by looking up each nibble in DIGITS.
 */
package com.garrevan.base.util;

/**
 * 十六进制编码(小写, 无分隔符)
 */
public class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String encodeHexStr(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The & 0x0F removes the sign bits that >> copies into negative bytes. For example
            // (byte) 0xA5 gives a and then 5, not an out-of-range index.
            out[i * 2] = DIGITS[(data[i] >> 4) & 0x0F];
            out[i * 2 + 1] = DIGITS[data[i] & 0x0F];
        }
        return new String(out);
    }
}
