/*
 * Encodes bytes with Android's Base64 and NO_WRAP, so long output has no line breaks.
 */
package com.obnovan.danmeng.pay;

import android.util.Base64;

/**
 * Base64 (standard alphabet, one line) for signatures and share links.
 */
public class Base64Util {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
