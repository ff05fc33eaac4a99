/*
 * Produces the Base64 signature that goes with an order string, using SHA1WithRSA over the
 * string's UTF-8 bytes and a PKCS#8 private key given in Base64.
 */
package com.obnovan.danmeng.pay;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Signs an Alipay order string.
 */
public class PayUtils {

    private static final String TAG = "PayUtils";

    private static final String SIGN_ALGORITHM = "SHA1WithRSA";

    /**
     * RSA (SHA1) signature of content with the merchant's private key (PKCS#8, Base64), in Base64.
     * Without a usable key there is no signature: the result is then "".
     */
    public static String sign(String content, String rsaPrivateKey) {
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(rsaPrivateKey, Base64.DEFAULT));
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initSign(privateKey);
            signature.update(content.getBytes("UTF-8"));
            return Base64Util.encode(signature.sign());
        } catch (Exception e) {
            // Bad Base64, a null or malformed key or a missing algorithm all end here: the error
            // is logged and the empty string returned.
            Log.e(TAG, "cannot sign: " + e);
            return "";
        }
    }
}
