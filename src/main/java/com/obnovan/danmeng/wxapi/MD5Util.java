/*
 * Turns the text into bytes in the named charset, and hands them to MD5.getMessageDigest for the
 * hex digest; an unknown charset name yields null.
 */
package com.obnovan.danmeng.wxapi;

import java.io.UnsupportedEncodingException;

/**
 * MD5 of a text (the checkCode of diamond purchases and gifts), lower-case hex.
 */
public class MD5Util {

    /**
     * @param charsetName the text's encoding; null for the platform's
     */
    public static String MD5Encode(String origin, String charsetName) {
        try {
            byte[] bytes = charsetName == null ? origin.getBytes() : origin.getBytes(charsetName);
            return MD5.getMessageDigest(bytes);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
