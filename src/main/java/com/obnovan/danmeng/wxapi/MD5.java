/*
 * Hashes a byte array with the platform's MD5 digest and writes the 16-byte result as 32
 * lower-case hex characters. Each byte is split into its high and low nibble, and each nibble is
 * looked up in the table.
 */
package com.obnovan.danmeng.wxapi;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex (WeChat Pay signs are this, upper-cased by the caller).
 */
public class MD5 {

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'};

    public static String getMessageDigest(byte[] buffer) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(buffer);
            char[] hex = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The unsigned shift and the mask turn a negative byte into a value from 0 to 15.
                // For the byte 0xA3, the pair written is 'a' then '3'.
                hex[2 * i] = HEX_DIGITS[(digest[i] >>> 4) & 0xf];
                hex[2 * i + 1] = HEX_DIGITS[digest[i] & 0xf];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
